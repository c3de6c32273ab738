/*
 * Renders a report DOM to a PDF file. An XSLT template turns the DOM into XSL-FO events, which
 * Apache FOP consumes directly to write the PDF. The config provider supplies the output location,
 * template path, FOP configuration file, font base URL and appliance type. If the parameter map
 * holds a user password, the PDF is encrypted with it. On success the path of the written file is
 * returned, and any failure is rethrown as IllegalStateException naming that path.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.pdf.PDFEncryptionParams;
import org.w3c.dom.Document;

public class PDFReportTransformer implements IReportTransformer
{
    private Map paramMap;
    private IConfigProvider cp;
    
    public PDFReportTransformer(Map paramMap, IConfigProvider cp)
    {
        this.paramMap = paramMap;
        this.cp = cp;
    }
    
    public String transform(Document doc)
    {
        // The output location may name a directory or a file; the check below decides which.
        String location = cp.getOutputLocation();
        String filename = cp.getXSLTemplate();
        File template_xsl = new File(filename);
        File pdfFile = new File(location);

        // For a directory, a new file with a unique name and a ".pdf" suffix is placed inside it.
        // Any other location is used as the file path itself.
        if (pdfFile.exists() && pdfFile.isDirectory())
        {
            pdfFile = new File(pdfFile.getAbsolutePath() + File.separator + 
                ReportUtils.getUniqueString() + ".pdf");
        }
        
        try
        {
            // The file is created before rendering, so a failure later leaves an empty or partial
            // file behind; the failure is thrown to the caller.
            if (!(pdfFile.exists())) pdfFile.createNewFile();
            
            BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(pdfFile));
                
            File userconfig = new File(cp.getTransformerConfig());
            DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
            // The FOP configuration is read from the file the provider gives for the transformer
            // config.
            Configuration foConfigs = cfgBuilder.buildFromFile(userconfig);

            FopFactory factory = FopFactory.newInstance();
            factory.setUserConfig(foConfigs);
            // Sets the font base URL to the reports location, so relative font paths in the FOP
            // configuration resolve against it.
            factory.setFontBaseURL(cp.getReportsLocation());

            FOUserAgent agent = factory.newFOUserAgent();

            // The password becomes the PDF user password with no owner password. In the arguments'
            // order, printing and content copying are allowed, while editing content and
            // annotations are not.
            if (this.paramMap.containsKey(IParamDef.USER_PASSWORD))
            {
                agent.getRendererOptions().put("encryption-params", 
                    new PDFEncryptionParams((String)this.paramMap.get(IParamDef.USER_PASSWORD),
                    null, true, true, false, false));
            }

            Fop fop = factory.newFop(MimeConstants.MIME_PDF, agent, out);

            DOMSource source = new DOMSource(doc);

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(template_xsl));
            // The appliance type is passed to the stylesheet as the parameter "applianceType".
            transformer.setParameter("applianceType", cp.getApplianceType());

            // The SAX result sends the transform output straight into FOP's handler, so no
            // intermediate FO file is written.
            Result result = new SAXResult(fop.getDefaultHandler());
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(source, result);
            
            out.flush();
            out.close();
        }
        catch (IOException ioe)
        {
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), ioe);
        }
        catch (IllegalArgumentException ile)
        {
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), ile);
        }
        catch (TransformerConfigurationException tce)
        {
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), tce);
        }
        catch (TransformerFactoryConfigurationError tfce)
        {
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), tfce);
        }
        catch (TransformerException te)
        {
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), te);
        }
        catch (FOPException foe)
        {
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), foe);
        }
        catch (Exception e)
        {
            // Every remaining exception is wrapped the same way, so callers see only
            // IllegalStateException.
            throw new IllegalStateException("PDF report not written to " + pdfFile.getPath(), e);
        }
        // The path is returned only when rendering succeeded.
        return pdfFile.getPath();
    }
}
