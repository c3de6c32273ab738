/*
 * Applies an XSLT template to a report DOM and writes the output to a file. The config provider
 * supplies the output location, template path and appliance type. A directory location gets a new
 * uniquely named ".xml" file inside it, while any other location is used as the file path. On
 * success the file path is returned, and a failure is rethrown as IllegalStateException naming
 * that path.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XMLReportTransformer implements IReportTransformer
{
    private Map paramMap;
    private IConfigProvider cp;
    
    public XMLReportTransformer(Map paramMap, IConfigProvider cp)
    {
        this.paramMap = paramMap;
        this.cp = cp;
    }
    
    public String transform(Document doc)
    {
        String location = cp.getOutputLocation();
        String filename = cp.getXSLTemplate();

        File template_xsl = new File(filename);
        File xmlFile = new File(location);

        // The directory test is done only once, so a location that does not yet exist is treated
        // as a file name.
        if (xmlFile.exists() && xmlFile.isDirectory())
        {
            xmlFile = new File(xmlFile.getAbsolutePath() + File.separator + 
                ReportUtils.getUniqueString() + ".xml");
        }
        
        try
        {
            // The file exists before the transform runs, so a failure leaves it empty or partial
            // behind; the failure is thrown to the caller.
            if (!(xmlFile.exists())) xmlFile.createNewFile();
            
            BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(xmlFile));
            
            DOMSource source = new DOMSource(doc);
       
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(
                new StreamSource(template_xsl));
            // The appliance type is passed to the stylesheet as "applianceType", the same
            // parameter the PDF transformer sets.
            transformer.setParameter("applianceType", cp.getApplianceType());
            // The transform output goes through the buffered stream, so the flush below is needed
            // before the file is complete.
            transformer.transform(source, new StreamResult(out));
                
            out.flush();
            out.close();
        }
        catch (IOException ioe)
        {
            throw new IllegalStateException("XML report not written to " + xmlFile.getPath(), ioe);
        }
        catch (IllegalArgumentException ile)
        {
            throw new IllegalStateException("XML report not written to " + xmlFile.getPath(), ile);
        }
        catch (TransformerConfigurationException tce)
        {
            throw new IllegalStateException("XML report not written to " + xmlFile.getPath(), tce);
        }
        catch (TransformerFactoryConfigurationError tfce)
        {
            throw new IllegalStateException("XML report not written to " + xmlFile.getPath(), tfce);
        }
        catch (TransformerException te)
        {
            throw new IllegalStateException("XML report not written to " + xmlFile.getPath(), te);
        }
        // The path is returned only when the transform succeeded.
        return xmlFile.getPath();
    }
}
