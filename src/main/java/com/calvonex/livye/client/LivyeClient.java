/*
 * Runs blocking OkHttp calls to the player API and returns each answer as JSON text. HttpGET and
 * HttpPOST copy the stored token into authToken first, and the shared client's interceptor sends
 * it as a header and rewrites response bodies into an envelope, which FormatResponse reads back as
 * text. CheckServer uses its own client without the interceptor and reports only whether the code
 * was 200.
 */
package com.calvonex.livye.client;

import com.calvonex.livye.preference.LivyePreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each call keeps its own url, request, response and RESPONSE, so calls on several threads don't
 * mix their answers.
 */
public class LivyeClient {
    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every call through this client passes ClientInterceptor, and its 2-second connect limit is
     * far below the 10-second read and write limits.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new ClientInterceptor())
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    /**
     * One static value shared by all threads, and a null preference leaves the previous token in
     * place.
     */
    private static String authToken = "";
    /**
     * Blocks the calling thread and returns the interceptor's envelope, null when there is no
     * body, or the failed JSON when anything throws IOException.
     */
    public static String HttpGET(String endpoint) {
        String RESPONSE = null;
        try {
            // The endpoint is appended as is, so "/live" gives .../api/player/live, and a
            // malformed URL throws MalformedURLException, which yields the failed JSON.
            URL url = new URL("https://streaming-backend.example/api/player" + endpoint);

            // This must run before the call, because the interceptor reads authToken while the
            // request runs.
            String encodedToken = LivyePreference.getEncodedToken();
            if (encodedToken != null) {
                authToken = encodedToken;
            }

            Request request = new Request.Builder().url(url).build();

            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                return FormatResponse(response.body().byteStream());
            }
        } catch (IOException e) {
            RESPONSE = "{\"status\": \"failed\"}";
        }
        return RESPONSE;
    }

    /**
     * Same flow as HttpGET, with stringBody sent as a UTF-8 JSON body.
     */
    public static String HttpPOST(String endpoint, String stringBody) {
        String RESPONSE = null;
        try {
            URL url = new URL("https://streaming-backend.example/api/player" + endpoint);

            String encodedToken = LivyePreference.getEncodedToken();
            if (encodedToken != null) {
                authToken = encodedToken;
            }

            RequestBody body = RequestBody.create(JSON, stringBody);
            Request request = new Request.Builder().post(body).url(url).build();

            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                return FormatResponse(response.body().byteStream());
            }
        } catch (IOException e) {
            RESPONSE = "{\"status\": \"failed\"}";
        }
        return RESPONSE;
    }

    /**
     * Takes a full URL rather than an endpoint, sends no extra headers, and ignores the body.
     */
    public static String CheckServer(String host) {
        String RESPONSE;
        try {
            URL url = new URL(host);
            Request request = new Request.Builder().url(url).build();

            Response response = new OkHttpClient().newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build().newCall(request).execute();
            // Closing frees the connection, and the status code stays readable afterwards.
            response.close();

            // Any other code, such as 204, counts as failed.
            if (response.code() == 200) {
                RESPONSE = "{\"status\": \"success\"}";
            } else {
                RESPONSE = "{\"status\": \"failed\"}";
            }
        } catch (IOException e) {
            RESPONSE = "{\"status\": \"failed\"}";
        }
        return RESPONSE;
    }

    // Adds the auth headers and wraps each response body into a JSON envelope
    // holding response_code, status and data.
    static class ClientInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // The token header carries authToken as it stood when this request ran, which may
            // still be empty.
            Request newRequest = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("User-Agent", "Mozilla/5.0")
                    .addHeader("x-access-token", authToken)
                    .build();

            // A network error goes on to the caller, which answers {"status": "failed"}.
            Response response = chain.proceed(newRequest);

            JSONObject jsonObject = new JSONObject();
            String rawResponse = null;
            try {
                // With no body there is nothing to wrap, so the response goes on unchanged.
                if (response.body() == null) {
                    return response;
                }
                jsonObject.put("response_code", response.code());
                rawResponse = FormatResponse(response.body().byteStream());
                switch (response.code()) {
                    // Example: a 200 with {"id":1} becomes an object holding response_code 200,
                    // data {"id":1} and status success.
                    case 200:
                        JSONTokener jsonTokener = new JSONTokener(rawResponse);
                        // A 200 body that is not JSON throws JSONException and skips the wrapping:
                        // its text is passed on as it came.
                        Object json = jsonTokener.nextValue();
                        if (rawResponse != null) {
                            // A bare string, number or boolean matches neither branch, so data is
                            // left out while status still reads success.
                            if (json instanceof JSONObject) {
                                jsonObject.put("data", new JSONObject(rawResponse));
                            } else if (json instanceof JSONArray) {
                                jsonObject.put("data", new JSONArray(rawResponse));
                            }
                        }
                        jsonObject.put("status", "success");
                        break;

                    // A 401 clears the login and sends back a body holding only response_code,
                    // with no status.
                    case 401:
                        LivyePreference.logoutUser();
                        break;

                    // Example: a 404 with the text Not found gives response_code 404, status
                    // failed and data "Not found" as a string.
                    default:
                        jsonObject.put("status", "failed");
                        jsonObject.put("data", rawResponse);
                        break;
                }

                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), jsonObject.toString()))
                        .build();

            } catch (JSONException ignore) { }

            // The body was read above, so the text goes on in a new one.
            return response.newBuilder()
                    .body(ResponseBody.create(response.body().contentType(), rawResponse))
                    .build();
        }
    }

    /**
     * Reads the stream to its end with the default charset and closes it, joining lines with their
     * breaks removed, so "a\nb" becomes "ab", and it returns null if reading fails.
     */
    private static String FormatResponse(InputStream inputStream) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }

            in.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
