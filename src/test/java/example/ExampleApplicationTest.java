/*
 * Starts the example app once for the class with example.yml and sends two PUTs to widgets/1 on
 * port 8080. The second PUT changes only the read-only owner. The test then checks for a 400
 * status, the vnd.appd.error content type, VALIDATION_FAILURE, the per-field message, and a
 * requestId equal to the response's AppD-Request-Id header.
 */
package example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExampleApplicationTest
{
    @ClassRule
    public static final DropwizardAppRule<ExampleApplication.ExampleConfiguration> APP =
            new DropwizardAppRule<ExampleApplication.ExampleConfiguration>(ExampleApplication.class, "example.yml");

    private ClientResponse put(String body)
    {
        return Client.create().resource("http://localhost:8080/widgets/1")
                .type(MediaType.APPLICATION_JSON).put(ClientResponse.class, body);
    }

    @Test
    public void changingTheReadOnlyFieldOfAStoredWidgetIsAValidationFailure() throws IOException
    {
        // No widget is stored under id 1 yet, so nothing is verified and this one is stored.
        assertEquals(200, put("{\"owner\":\"ann\",\"name\":\"gear\"}").getStatus());

        ClientResponse response = put("{\"owner\":\"bob\",\"name\":\"gear\"}");
        JsonNode error = new ObjectMapper().readTree(response.getEntity(String.class));

        assertEquals(400, response.getStatus());
        assertEquals("application/vnd.appd.error+json", response.getType().toString());
        assertEquals("VALIDATION_FAILURE", error.get("code").asText());
        assertEquals("Changing owner is not allowed", error.get("errorsByField").get("owner").asText());
        assertEquals(response.getHeaders().getFirst("AppD-Request-Id"), error.get("requestId").asText());
    }
}
