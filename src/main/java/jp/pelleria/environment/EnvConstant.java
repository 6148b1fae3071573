/*
 * Holds fixed constants: the site domain and the basic-auth user and password.
 */
package jp.pelleria.environment;

public class EnvConstant {
    public static final String DOMAIN = "game-site.example";
    public static final String BASIC_AUTH_USER = "";
    public static final String BASIC_AUTH_PASS = "";
}
