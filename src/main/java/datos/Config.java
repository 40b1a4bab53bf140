/*
 * Holds values shared across screens and two helpers. The static fields carry the current head of
 * household, a name and an interviewer between activities, and AmenazasActivity both reads and
 * writes CC_JEFE. hayInternet checks connectivity by running a single ping. cursorToString turns a
 * query result into JSON array text for upload.
 */
package datos;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    /**
     * These fields are process-wide and start as empty strings. They keep whatever a screen last
     * assigned until the process ends.
     */
    public static String
            NOMBRE = "",
            CC_JEFE = "",
            ENCUESTADOR = "";

    /**
     * Blocks the calling thread until the ping process exits. Exit code 0 means a reply came back,
     * and any exception during exec or waitFor yields false.
     */
    public static boolean hayInternet(Context context) {
        try{
            Process ping = Runtime.getRuntime().exec("ping -c 1 google.com");
            return ping.waitFor() == 0;
        } catch ( Exception ex ){
            return false;
        }
    }



    public static String cursorToString(Cursor cursor){
        JSONArray resultSet     = new JSONArray();
        // With no rows, moveToFirst fails and isAfterLast is already true, so the loop is skipped
        // and "[]" is returned.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i=0;  i<totalColumn; i++ )
            {
                String cName = cursor.getColumnName(i);
                if( cName != null )
                {
                    try {
                        switch( cursor.getType(i) )
                        {
                            case Cursor.FIELD_TYPE_BLOB:
                                rowObject.put(cName, cursor.getBlob(i).toString());
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                rowObject.put(cName, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                rowObject.put(cName, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                                // Putting a null value into org.json's JSONObject removes the key,
                                // so SQL NULL columns are absent from the row object.
                                rowObject.put(cName, null);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                rowObject.put(cName, cursor.getString(i));
                                break;
                            default:
                                break;
                        }
                    }catch(JSONException mJSONException) { }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        // The cursor is closed here, so the caller must not read from it afterwards.
        cursor.close();
        return resultSet.toString();
    }


}
