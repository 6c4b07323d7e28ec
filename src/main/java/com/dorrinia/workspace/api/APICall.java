package com.dorrinia.workspace.api;

import com.dorrinia.workspace.login.AdminRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method as the API call named by method. A call needs a logged-in user with at
 * least adminRole unless authRequired is false.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface APICall {

    String method();

    AdminRole adminRole() default AdminRole.FULL_ADMIN;

    boolean authRequired() default true;
}
