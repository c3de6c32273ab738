/*
 * Renders the finished report document and returns the path of the written file.
 */
package com.dalvivik.viewpoint.reportbuilder;

import org.w3c.dom.Document;

public interface IReportTransformer
{
    public String transform(Document doc);
}
