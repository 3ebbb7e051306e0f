package com.alvafen.app.changes;

import com.alvafen.rest.AvionHttpMessageConverter;
import com.alvafen.util.StringUtils;

import org.androidannotations.annotations.EBean;

/**
 * Reads a {@link ChangeError} out of the body of an error answer to a push. A body that is empty
 * or not the server's JSON gives an error whose text is the body itself.
 */
@EBean
public class ChangeErrorParser {

    public ChangeError parse(String responseBody) {
        if (StringUtils.isNullOrEmpty(responseBody)) {
            return new ChangeError("");
        }
        try {
            ChangeError error = AvionHttpMessageConverter.getDefaultGson().fromJson(responseBody, ChangeError.class);
            return error != null ? error : new ChangeError(responseBody);
        } catch (Exception e) {
            return new ChangeError(responseBody);
        }
    }
}
