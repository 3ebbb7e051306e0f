/*
 * Spring converter that maps JSON request and response bodies through a Gson instance carrying the
 * project's Date and Capability adapters.
 */
package com.alvafen.rest;

import com.alvafen.domain.Capability;
import com.alvafen.persistence.DefaultDateTypeAdapter;
import com.alvafen.persistence.EnumUnderscoreToCamelAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class AvionHttpMessageConverter extends GsonHttpMessageConverter
{
	private static Gson DEFAULT_GSON;

	public AvionHttpMessageConverter()
	{
		super();
		setGson(getDefaultGson());
	}

	public static Gson getDefaultGson()
	{
		// Built on first use and then reused, so every converter and any other caller of
		// getDefaultGson share one configured instance.
		if (DEFAULT_GSON == null)
		{
			final GsonBuilder builder = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DefaultDateTypeAdapter())
                    .registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
			DEFAULT_GSON = builder.create();
		}
		return DEFAULT_GSON;
	}
}
