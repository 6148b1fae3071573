/*
 * OkHttp interceptor that rebuilds each request with a Basic Authorization header made from
 * EnvConstant's user and password, then passes it down the chain. header() replaces any
 * Authorization header the request already had.
 */
package jp.pelleria.support;

import java.io.IOException;

import jp.pelleria.environment.EnvConstant;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", Credentials.basic(EnvConstant.BASIC_AUTH_USER, EnvConstant.BASIC_AUTH_PASS))
                .build());
    }
}
