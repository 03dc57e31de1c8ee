/*
 * Lets Gson read InviteCallContact.Status from JSON by taking the value's string form and mapping
 * it through InviteCallContact.getStatusByString, so status fields sent as text become Status
 * values.
 */
package me.clique.sdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GsonStatusAdapter implements JsonDeserializer<InviteCallContact.Status> {

    @Override
    public InviteCallContact.Status deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString();
        return InviteCallContact.getStatusByString(value);
    }
}
