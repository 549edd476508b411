/*
 * Renders one object, given at construction, as a JSON response body.
 */
package com.torrorex.galaxis.mvc;

import com.torrorex.galaxis.YvanUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * A view that writes the object it was given as JSON.
 */
public class JsonView implements View {
    private static final String CONTENT_TYPE = "application/json;charset=utf-8";

    private final Object value;

    public JsonView(Object value) {
        this.value = value;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The model and request are ignored: only the constructor's value is converted and
        // written, so this view gives the same body on every render.
        HttpUtils.writeToResponse(response, CONTENT_TYPE, YvanUtil.toJson(value));
    }
}
