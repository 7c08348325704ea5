package no.torsadex.com.rest.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import no.torsadex.data.Project;

/**
 * Converts a project list from the json format from the web serivce to the Project java Object.
 */
public class ProjectListDeserializer implements JsonDeserializer<List<Project>> {

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    Type projectListType = new TypeToken<List<Project>>() {
    }.getType();

    @Override
    public List<Project> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // The response must hold a "projects" array. The loop below does not accept a null list.
        JsonElement projects = jsonElement.getAsJsonObject().get("projects");
        List<Project> projectList = gson.fromJson(projects, projectListType);
        for (Project project : projectList) {
            // sort the gui list here in conjunction with the deserialization
            project.sortGuiList();
        }

        return projectList;
    }

}
