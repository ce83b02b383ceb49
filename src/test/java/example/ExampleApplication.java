/*
 * Starts a Dropwizard service that swaps the framework's exception mappers for the library's, puts
 * the request-id filter on every path, builds an instrumented downstream HTTP client with a health
 * check on its pool, and serves widgets from an in-memory map. PUT stores a validated widget and,
 * once the id already exists, refuses any change to its read-only owner. GET returns a stored
 * widget or answers 404, and downstream fetches a URL through the client.
 */
package example;

import com.appdynamics.dropwizard.healthchecks.DropwizardHttpClientHealthCheck;
import com.appdynamics.eum.rest.ReadOnlyVerifier;
import com.appdynamics.eum.rest.dto.ReadOnly;
import com.appdynamics.eum.rest.exception.ValidationException;
import com.appdynamics.jaxrs.exceptionmapper.ConstraintViolationExceptionMapper;
import com.appdynamics.jaxrs.exceptionmapper.DefaultExceptionMapper;
import com.appdynamics.jaxrs.exceptionmapper.IOExceptionMapper;
import com.appdynamics.jaxrs.exceptionmapper.JsonParseExceptionMapper;
import com.appdynamics.servlet.filter.AddRequestIdFilter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.client.HttpClientBuilder;
import io.dropwizard.client.HttpClientConfiguration;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * An example service that registers the library's parts in Dropwizard and keeps widgets in memory.
 * Started with "server example.yml".
 */
public class ExampleApplication extends Application<ExampleApplication.ExampleConfiguration>
{
    public static class ExampleConfiguration extends Configuration
    {
        @Valid
        @NotNull
        @JsonProperty
        public HttpClientConfiguration httpClient = new HttpClientConfiguration();
    }

    public static class Widget
    {
        /**
         * The annotation has an empty value, so the verifier compares this field with owner on the
         * stored widget, which is the same class.
         */
        @ReadOnly
        @JsonProperty
        public String owner;

        @NotNull
        @Size(min = 3, max = 20)
        @Pattern(regexp = "[a-z]+")
        @JsonProperty
        public String name;
    }

    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public static class ExampleResource
    {
        /**
         * The resource is registered as a single instance, so this map is shared by concurrent
         * requests.
         */
        private final Map<String, Widget> widgets = new ConcurrentHashMap<String, Widget>();
        private final ReadOnlyVerifier<Widget, Widget> verifier = new ReadOnlyVerifier<Widget, Widget>(Widget.class, Widget.class);
        private final HttpClient httpClient;

        ExampleResource(HttpClient httpClient)
        {
            this.httpClient = httpClient;
        }

        @PUT
        @Path("widgets/{id}")
        public Widget put(@PathParam("id") String id, @Valid Widget widget) throws ValidationException
        {
            // Only an id already in use is verified, so the first PUT stores any widget that
            // passed validation. A ValidationException is thrown before the store, which leaves
            // the stored widget untouched.
            if (widgets.containsKey(id)) {
                verifier.verifyReadOnlyFieldsNotChanged(widget, widgets.get(id));
            }
            widgets.put(id, widget);
            return widget;
        }

        @GET
        @Path("widgets/{id}")
        public Widget get(@PathParam("id") String id)
        {
            if (!widgets.containsKey(id)) {
                // DefaultExceptionMapper answers this exception with the exception's own 404
                // response.
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            return widgets.get(id);
        }

        @GET
        @Path("downstream")
        @Produces(MediaType.TEXT_PLAIN)
        public String downstream(@QueryParam("url") String url) throws IOException
        {
            // An IOException from this call goes to IOExceptionMapper, which answers 408 when the
            // direct cause is a TimeoutException and 500 otherwise.
            return EntityUtils.toString(httpClient.execute(new HttpGet(url)).getEntity());
        }
    }

    public static void main(String[] args) throws Exception
    {
        new ExampleApplication().run(args);
    }

    @Override
    public void initialize(Bootstrap<ExampleConfiguration> bootstrap)
    {
    }

    @Override
    public void run(ExampleConfiguration configuration, Environment environment)
    {
        // Dropwizard adds mappers of its own, and Jersey 1 picks between two of one type at random.
        Iterables.removeIf(environment.jersey().getResourceConfig().getSingletons(), Predicates.instanceOf(ExceptionMapper.class));
        environment.jersey().register(new DefaultExceptionMapper());
        environment.jersey().register(new IOExceptionMapper());
        environment.jersey().register(new JsonParseExceptionMapper());
        environment.jersey().register(new ConstraintViolationExceptionMapper());
        // The filter is mapped for every dispatcher type, so error and forward dispatches also get
        // a request id.
        environment.servlets().addFilter("request-id", new AddRequestIdFilter())
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        // The name downstream places the pool's gauges under the
        // ClientConnectionManager.downstream names that the health check reads.
        HttpClient httpClient = new HttpClientBuilder(environment).using(configuration.httpClient).build("downstream");
        environment.healthChecks().register("http-client", new DropwizardHttpClientHealthCheck(environment.metrics()));
        environment.jersey().register(new ExampleResource(httpClient));
    }
}
