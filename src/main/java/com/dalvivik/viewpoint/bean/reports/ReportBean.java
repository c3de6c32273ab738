/*
 * Static helpers only. getColorForService picks from a fixed 16-colour palette, probing forward
 * from a start slot chosen by the name's hash.
 */
package com.dalvivik.viewpoint.bean.reports;

import java.util.LinkedList;

/**
 * Shared helpers of the report beans.
 */
public class ReportBean
{
    private static final String[] SERVICE_COLORS = {"#3366CC", "#DC3912", "#FF9900", "#109618", "#990099", "#0099C6",
        "#DD4477", "#66AA00", "#B82E2E", "#316395", "#994499", "#22AA99", "#AAAA11", "#6633CC", "#E67300", "#8B0707"};

    /**
     * The chart colour of a service: the same service gets the same colour, unless an earlier row
     * already took it, in which case the next free colour is used (colours repeat once all are taken).
     */
    public static String getColorForService(String serviceName, LinkedList usedColors)
    {
        // floorMod keeps negative hash codes within 0 to 15; a null name starts at slot 0.
        int start = Math.floorMod(serviceName == null ? 0 : serviceName.hashCode(), SERVICE_COLORS.length);
        for (int i = 0; i < SERVICE_COLORS.length; i++)
        {
            String color = SERVICE_COLORS[(start + i) % SERVICE_COLORS.length];
            // A null list means no colour is taken. The method does not record the colour it
            // returns, so the caller must add it to the list itself.
            if (usedColors == null || !usedColors.contains(color)) return color;
        }
        // With all 16 colours taken, the start colour is reused.
        return SERVICE_COLORS[start];
    }
}
