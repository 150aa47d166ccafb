/*
 * Sends form-encoded POST requests to a fixed base URL and turns the JSON replies into objects
 * with Gson. The typed call runs the raw post, rejects bodies that carry an API error, then parses
 * the body into the requested class. The callback variant runs that same path on a shared thread
 * pool and posts the outcome back through a Handler. Credentials set by setBasicAuth apply to
 * every later request, and each request gets a fresh HTTP client that is shut down afterwards.
 */
package com.dralanor.valritra.technical.network;

import android.os.Handler;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dralanor.valritra.technical.helper.Caches;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DefaultRestClient implements RestClient {
  /**
   * Static, so every instance shares one pool; a cached pool starts a new thread whenever no idle
   * one is free, so concurrent calls are not queued.
   */
  private static ExecutorService executorService = Executors
    .newCachedThreadPool();
  private String baseurl;
  private static String TAG = DefaultRestClient.class.getSimpleName();
  /**
   * Null until setBasicAuth runs; whatever is here when a request starts is handed to that
   * request's client.
   */
  private CredentialsProvider credentialsProvider;
  /**
   * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
   * this client, and callbacks are delivered on that thread.
   */
  private Handler handler = new Handler();

  public DefaultRestClient(String baseurl) {
    this.baseurl = baseurl;
  }

  private List<NameValuePair> toNameValuePairs(Map<String, String> params) {
    List<NameValuePair> nameValuePairs = Lists.newArrayList();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
    }
    return nameValuePairs;
  }

  @Override
  public String httpPost(Request request) throws RestClientException {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    httpClient.setCredentialsProvider(credentialsProvider);
    InputStreamReader r = null;
    try {
      HttpPost post = new HttpPost(baseurl + request.getPath());
      post.setEntity(new UrlEncodedFormEntity(toNameValuePairs(request.getParams()), "UTF-8"));
      HttpResponse response = httpClient.execute(post);
      HttpEntity entity = response.getEntity();
      r = new InputStreamReader(entity.getContent());
      return CharStreams.toString(r);
    } catch (IOException e) {
      throw new RestClientException(e);
    } finally {
      // Closes the reader even when reading fails, then shuts the client's connections down.
      Closeables.closeQuietly(r);
      httpClient.getConnectionManager().shutdown();
    }
  }

  @Override
  public <T> void httpPost(final Request request, final Class<T> clazz, final NetworkCallback<T> callback) {
    executorService.execute(new Runnable() {

      @Override
      public void run() {
        try {
          final T result = httpPost(request, clazz);
          // Both outcomes are posted to the handler, so the callback never runs on the pool
          // thread.
          handler.post(new Runnable() {

            @Override
            public void run() {
              callback.onSuccess(result);
            }
          });
        } catch (final RestClientException exception) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              callback.onException(exception);
            }
          });
        }
      }
    });
  }

  @Override
  public <T> T httpPost(Request request, Class<T> clazz) throws RestClientException {
    return httpPost(request, clazz, 0);
  }

  /**
   * Makes up to three attempts when memory runs out: attempts with retryCount 0 and 1 retry after
   * Caches.releaseMemory(), and a failure at retryCount 2 rethrows because 2+1 is not below 3.
   */
  private <T> T httpPost(Request request, Class<T> clazz, int retryCount) throws RestClientException {
    try {
      Log.i(TAG, "Sending Request:\n" + request.toString());
      String response = httpPost(request);
      Log.i(TAG, "Received Response: \n" + response);
      Log.i(TAG, "Parsing Response for class: \n" + clazz.getCanonicalName());
      // Checked before the typed parse, so an error body reaches the caller as a
      // RestClientException carrying the parsed ApiError instead of being mapped onto clazz.
      handleErrorCase(response);
      return new Gson().fromJson(response, clazz);
    } catch (JsonSyntaxException e) {
      throw new RestClientException(e);
    } catch (OutOfMemoryError e) {
      Log.i(TAG, "OutOfMemoryError retryCount=" + retryCount);
      if (retryCount + 1 < 3) {
        Caches.releaseMemory();
        return httpPost(request, clazz, retryCount+1);
      } else {
        throw e;
      }
    }
  }

  @Override
  public void setBasicAuth(String username, String password) {
    credentialsProvider = new BasicCredentialsProvider();
    credentialsProvider
      .setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
  }

  /**
   * A body with a non-null error object throws, a body without that key passes, and a body Gson
   * cannot parse is only logged so the typed parse that follows decides. For example
   * {"error":{"code":3,"msg":"x"}} throws, while {"shows":[]} passes.
   */
  private void handleErrorCase(String response) throws RestClientException {
    Log.i(TAG, "handleErrorCase");
    ApiError error;
    try {
      error = new Gson().fromJson(response, ApiError.class);
    } catch (JsonSyntaxException e) {
      Log.e(TAG, "Unable to parse error", e);
      return;
    }
    // Gson returns null for an empty body, which fails as an exception too.
    if(error == null || error.getError() != null){
      throw new RestClientException(response, error);
    }
  }

  /**
   * Gson fills this class by reflection from a reply shaped like {"error":{"code":..,"msg":..}}.
   */
  public static class ApiError {
    public ApiError.Error error;

    public ApiError.Error getError() {
      return error;
    }

    public static class Error {
      int code;
      String msg;

      public int getCode() {
        return code;
      }

      public String getMsg() {
        return msg;
      }
    }
  }

}
