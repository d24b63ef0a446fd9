package com.dalvetec.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts to the SCC server.
 */
public class HTTPConnection {

    /**
     * Sends the form fields when the list is given, else the JSON body. The answer's body is read
     * and the connection closed before the response is returned; its status line stays readable.
     */
    public HttpResponse httpPost(String url, List<NameValuePair> form, JSONObject body) throws IOException {
        HttpPost post = new HttpPost(url);
        if (form != null) {
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        } else if (body != null) {
            post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            EntityUtils.consume(response.getEntity());
            return response;
        }
    }
}
