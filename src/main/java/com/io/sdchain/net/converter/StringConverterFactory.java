/*
 * Lets Retrofit read and write bodies typed as plain String. responseBodyConverter returns the
 * whole response body as one string, and requestBodyConverter wraps an outgoing String in a
 * text/plain body. For any other type both methods return null, which tells Retrofit to try the
 * next registered factory, so JSON or other converters still handle typed models.
 */
package com.io.sdchain.net.converter;

import java.io.IOException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class StringConverterFactory extends Converter.Factory {

    /**
     * Content type given to every request body built from a String; it names no charset, so OkHttp
     * encodes the text as UTF-8.
     */
    private static final MediaType PLAIN_TEXT = MediaType.parse("text/plain");


    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                Annotation[] annotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    return readString(value);
                }

                public String readString(ResponseBody value) throws IOException {
                    // string() reads the entire body into memory and closes it, so one body can be
                    // converted only once.
                    return value.string();
                }

            };

        }
        return null;
    }


    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                               Annotation[] parameterAnnotations,
                               Annotation[] methodAnnotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return (String value) -> toRequestBody(value);
        }
        return null;
    }


    private static RequestBody toRequestBody(String value) {
        return RequestBody.create(PLAIN_TEXT, value);
    }

}
