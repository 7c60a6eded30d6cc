package org.a.c.a;

import org.springframework.web.client.RestTemplate;

/**
 * Stand-in under the obfuscated name the app uses for Spring Android's RestTemplate
 * (spring-android-rest-template, brought by robospice-spring-android 1.4.11), the type
 * AbstractRequest keeps.
 */
public class d extends RestTemplate {
}
