package edu.berkeley.icsi.haystack.database.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Builds graph JSON by string concatenation. Values are inserted between quotes exactly as given.
 */
public class JsonExporter {

    private static final String TAG = "Haystack.PrivacyDBUtils.JsonExporter";

    /**Constants for positioning the graphs*/
    private static final int LEAK_X_POS = 250;
    private static final int APP_X_POS = 60;
    private static final int SINK_X_POS = 500;


    /**
     * Produces {"elements": {"nodes": [...], "edges": [...]}}. Each list entry must already be a
     * JSON object string, such as one from getNodeObject or getEdgeObject.
     */
    public static String generateJson(ArrayList<String> nodes, ArrayList<String> edges)
    {
        String json = "";
        json += "{\n" +
                "  \"elements\" : {\n" +
                "   \"nodes\" : [ ";
        json += serializeItems(nodes);
        json += "   ], \n";
        json += "   \"edges\" : [ ";
        json += serializeItems(edges);
        json += "   ] \n" +
                "  } \n" +
                "} \n";
        return json;
    }

    /**
     * Takes an interaction, source, and destination,
     * and returns the JSON code for creating an Edge
     * @param interaction
     * @param src
     * @param dest
     * @return
     */
    public static String getEdgeObject(String interaction, String src, String dest)
    {
        // The id is "src:dest", so two edges between the same pair get the same id.
        String id = src + ":" + dest;
        String idField = " \"id\" : \"" + id + "\", ";
        String sourceField = " \"source\" : \"" + src + "\", ";
        String destField = " \"target\" : \"" + dest + "\", ";
        String interactionField = " \"interaction\" : \"" + interaction + "\" ";
        return "{ \"data\" : {" +
                idField +
                sourceField +
                destField +
                interactionField +
                " } } \n";

    }

    /**
     * Ids come from String.hashCode, so different strings can share an id.
     */
    public static int getItemId(String item)
    {
        return item.hashCode();
    }

    /**
     * Method to generate the JSON code that creates a stub object
     * with the element type (i.e. Application, PiiLeak, Sink)
     * and the extra info of the node
     * @param name
     * @param vpn_session
     * @param nodeType
     * @param leakId
     * @param row
     * @return
     */
    public static String getNodeObject(String name, String vpn_session, String nodeType, String leakId, int row)
    {
        StringBuilder stringBuilder = new StringBuilder();

        //protecting from a nullpointer exception
        if(name == null)
        {
            // Callers must expect null for a null or empty name and leave it out of the node list.
            return null;
        }
        else if(name.isEmpty())
        {
            return null;
        }

        // A node type other than the three known ones keeps x at 0.
        int xPos = 0;
        if(nodeType.equalsIgnoreCase("Application"))
        {
            xPos = APP_X_POS;
        }
        else if(nodeType.equalsIgnoreCase("PiiLeak"))
        {
            xPos = LEAK_X_POS;
        }
        else if(nodeType.equalsIgnoreCase("Sink"))
        {
            xPos = SINK_X_POS;
        }
        // Rows are 40 units apart starting at 40; row=2 gives y=120.
        int yPos = 40 + (row * 40);
        String stubDeclaration = stringBuilder.append(
                "{ ")
                .append(" \"data\" : { ")
                .append(" \"id\" : \""        + vpn_session + "\", ")
                .append(" \"NodeType\" : \""  + nodeType + "\", ")
                .append(" \"extra\" : \""     + leakId + "\", ")
                .append(" \"name\" : \""      + name + "\" ")
                .append("  },")
                .append("\"position\" : {\n")
                .append("    \"x\" : " + xPos + ",\n")
                .append("    \"y\" : " + yPos + "\n")
                .append(" } ")
                .append("} \n ")
                .toString();

        return stubDeclaration;
    }

    /**
     * Writes the given JSON text to the file at the given path
     * @param item
     * @param name
     */
    public static void savePanopticon(String item, String name)
    {
        try
        {
            // FileOutputStream truncates an existing file, so an earlier export at this path is
            // overwritten.
            File jsonFile = new File(name);
            jsonFile.createNewFile();
            FileOutputStream exportedDBOutStream = new FileOutputStream(jsonFile);
            OutputStreamWriter exportedDBWriter = new OutputStreamWriter(exportedDBOutStream);
            exportedDBWriter.append(item);
            exportedDBWriter.close();
            Log.i(TAG,"Panopticon saved");
            exportedDBOutStream.close();
            return;
        }
        catch (Exception e)
        {
            // Failures are only logged, and the caller is not told whether the file was written.
            Log.i(TAG,"Error saving panopticon. " + e.getMessage(),e);
        }
        return;
    }


    /**
     * Helper method to do the loop necessary for the edges and nodes
     * for the JSON
     * @param items
     * @return
     */
    public static String serializeItems(ArrayList<String> items)
    {
        // Joins items with ", " and adds no trailing separator; an empty list yields "".
        StringBuilder stringBuilder = new StringBuilder();
        for(int index = 0 ; index < items.size(); index ++)
        {
            stringBuilder.append(items.get(index));
            if(index < items.size() - 1)
            {
                stringBuilder.append(", ");
            }

        }
        return stringBuilder.toString();
    }


}
