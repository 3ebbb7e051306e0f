/*
 * Implements RestAPI by building each request by hand on one RestTemplate set up in the
 * constructor. Every method gets a fresh JSON Accept header and puts path and query values into a
 * map whose keys match the braces in its path. It then calls exchange on rootUrl plus that path
 * and returns the converted body. Both rootUrl and restTemplate are read on each call, so the
 * setters at the end take effect from the next request.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

public final class RestAPI_
    implements RestAPI
{

    private String rootUrl;
    private RestTemplate restTemplate;

    public RestAPI_(Context context) {
        // Environment.serverURL() is the @Rest root URL unless a setting points elsewhere.
        rootUrl = Environment.serverURL();
        // The default converters are cleared so that AvionHttpMessageConverter alone reads and
        // writes every body.
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new AvionHttpMessageConverter());
        // Interceptors run in list order: MyAuthInterceptor_ sees each request before
        // ReqResLoggingInterceptor_, so the logger's timing covers only what runs after the auth
        // interceptor hands the request on.
        restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
        restTemplate.getInterceptors().add(MyAuthInterceptor_.getInstance_(context));
        restTemplate.getInterceptors().add(ReqResLoggingInterceptor_.getInstance_(context));
        restTemplate.setRequestFactory(AviOnRequestFactory_.getInstance_(context));
    }

    /**
     * A new header object is made per call, so no request can alter the headers of another.
     */
    private HttpHeaders acceptJson() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
        return httpHeaders;
    }

    @Override
    public CreateSessionResponse createSession(CreateSession session) {
        HttpEntity<CreateSession> requestEntity = new HttpEntity<CreateSession>(session, acceptJson());
        // rootUrl is joined as is, with each path supplying its leading slash; getBody() is null
        // when the server sends no content.
        return restTemplate.exchange(rootUrl.concat("/sessions"), HttpMethod.POST, requestEntity, CreateSessionResponse.class).getBody();
    }

    @Override
    public CreateSessionResponse updateSession() {
        // A PUT with headers only and no body.
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        return restTemplate.exchange(rootUrl.concat("/sessions"), HttpMethod.PUT, requestEntity, CreateSessionResponse.class).getBody();
    }

    @Override
    public CreateUserResponse createUser(CreateUser user) {
        HttpEntity<CreateUser> requestEntity = new HttpEntity<CreateUser>(user, acceptJson());
        return restTemplate.exchange(rootUrl.concat("/users"), HttpMethod.POST, requestEntity, CreateUserResponse.class).getBody();
    }

    @Override
    public FetchUserResponse fetchUser() {
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        return restTemplate.exchange(rootUrl.concat("/user"), HttpMethod.GET, requestEntity, FetchUserResponse.class).getBody();
    }

    @Override
    public Products getAllProducts() {
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        return restTemplate.exchange(rootUrl.concat("/products"), HttpMethod.GET, requestEntity, Products.class).getBody();
    }

    @Override
    public FirmwareImage getFirmwareImageURL(int firmwareId) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // The key must equal the name in braces; with firmwareId 7 the URL ends in
        // /firmwares/7/image.
        urlVariables.put("firmwareId", firmwareId);
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        return restTemplate.exchange(rootUrl.concat("/firmwares/{firmwareId}/image"), HttpMethod.GET, requestEntity, FirmwareImage.class, urlVariables).getBody();
    }

    @Override
    public LocationsChangeResponse getChanges(long lastUpdate, int more) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("lastUpdate", lastUpdate);
        urlVariables.put("more", more);
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        // The query string is part of the template, so lastUpdate 0 and more 1 give
        // ?last_update=0&more=1.
        return restTemplate.exchange(rootUrl.concat("/changes?last_update={lastUpdate}&more={more}"), HttpMethod.GET, requestEntity, LocationsChangeResponse.class, urlVariables).getBody();
    }

    @Override
    public LocationsChangeResponse regenerateChanges() {
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        return restTemplate.exchange(rootUrl.concat("/changes/regenerate"), HttpMethod.POST, requestEntity, LocationsChangeResponse.class).getBody();
    }

    @Override
    public PushChangesResponse pushChanges(PushChanges changes) {
        HttpEntity<PushChanges> requestEntity = new HttpEntity<PushChanges>(changes, acceptJson());
        return restTemplate.exchange(rootUrl.concat("/changes"), HttpMethod.POST, requestEntity, PushChangesResponse.class).getBody();
    }

    @Override
    public PushChangesResponse sendImage(long locationAviId, String type, long itemAviId, ImageChange image) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("locationAviId", locationAviId);
        // type is a free string expanded into its own path segment, between the two ids.
        urlVariables.put("type", type);
        urlVariables.put("itemAviId", itemAviId);
        HttpEntity<ImageChange> requestEntity = new HttpEntity<ImageChange>(image, acceptJson());
        return restTemplate.exchange(rootUrl.concat("/locations/{locationAviId}/{type}/{itemAviId}/image"), HttpMethod.POST, requestEntity, PushChangesResponse.class, urlVariables).getBody();
    }

    @Override
    public RatingResponse getRatingInfoAndConfiguration() {
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(acceptJson());
        return restTemplate.exchange(rootUrl.concat("/rating"), HttpMethod.GET, requestEntity, RatingResponse.class).getBody();
    }

    @Override
    public void updateRatingInfo(RatingInfo ratingInfo) {
        // Unlike the other calls, this one sets no Accept header.
        HttpEntity<RatingInfo> requestEntity = new HttpEntity<RatingInfo>(ratingInfo);
        // A null response class means no body is converted and nothing is returned; failures
        // surface only as exceptions from the template's error handler.
        restTemplate.exchange(rootUrl.concat("/rating"), HttpMethod.PUT, requestEntity, ((Class<Object>) null));
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * Replaces the whole template, so the converter, interceptors and request factory set in the
     * constructor are gone unless the new template carries them.
     */
    @Override
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public String getRootUrl() {
        return rootUrl;
    }

    /**
     * Used from the next call on, since each method reads rootUrl when it builds its URL.
     */
    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

}
