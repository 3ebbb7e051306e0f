/*
 * Posts lists of log entries or radar events to the radar server through a Spring RestTemplate
 * that the constructor configures once. Each send method puts the androidId into a variables map
 * that fills the {androidId} placeholder, wraps the list as the request body, and posts it to the
 * root URL plus the path. The setters replace the root URL or the template, and every later call
 * uses the current values.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.Environment;
import com.alvafen.app.logger.LogData;
import com.alvafen.radar.RadarEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

public final class RadarAPI_
    implements RadarAPI
{

    private String rootUrl;
    private RestTemplate restTemplate;

    public RadarAPI_(Context context) {
        // Environment.radarURL() is the @Rest root URL unless a setting points elsewhere.
        rootUrl = Environment.radarURL();
        restTemplate = new RestTemplate();
        // The default converters are cleared first, so request bodies are written only by
        // AvionHttpMessageConverter.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new AvionHttpMessageConverter());
        // A new mutable list is set before the add, which leaves the logging interceptor as the
        // only one.
        restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
        restTemplate.getInterceptors().add(ReqResLoggingInterceptor_.getInstance_(context));
        restTemplate.setRequestFactory(AviOnRequestFactory_.getInstance_(context));
    }

    @Override
    public void sendLog(String androidId, List<LogData> logs) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("androidId", androidId);
        HttpEntity<List<LogData>> requestEntity = new HttpEntity<List<LogData>>(logs);
        // A null response type means no response body is read. For example, androidId "abc" posts
        // to rootUrl + "/devices/abc/logs".
        restTemplate.exchange(rootUrl.concat("/devices/{androidId}/logs"), HttpMethod.POST, requestEntity, ((Class<Object>) null), urlVariables);
    }

    @Override
    public void sendEvents(String androidId, List<RadarEvent> events) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("androidId", androidId);
        HttpEntity<List<RadarEvent>> requestEntity = new HttpEntity<List<RadarEvent>>(events);
        restTemplate.exchange(rootUrl.concat("/devices/{androidId}/events"), HttpMethod.POST, requestEntity, ((Class<Object>) null), urlVariables);
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public String getRootUrl() {
        return rootUrl;
    }

    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

}
