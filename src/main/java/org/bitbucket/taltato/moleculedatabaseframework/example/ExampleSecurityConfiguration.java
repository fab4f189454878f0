/*
 * Sets up Spring pre/post method security with its own expression handler, which drops the role
 * prefix and uses the context's role hierarchy and permission evaluator.
 */
package org.bitbucket.taltato.moleculedatabaseframework.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

/**
 * Method security on JDK interface proxies: role names are compared as written (no ROLE_
 * prefix), through the role hierarchy, and hasPermission goes to the permission evaluator.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class ExampleSecurityConfiguration extends GlobalMethodSecurityConfiguration {

    /**
     * Injected lazily, as a proxy, so the bean is only resolved when an expression first uses it.
     */
    @Autowired
    @Lazy
    private PermissionEvaluator permissionEvaluator;

    @Autowired
    @Lazy
    private RoleHierarchy roleHierarchy;

    @Override
    protected MethodSecurityExpressionHandler createExpressionHandler() {
        DefaultMethodSecurityExpressionHandler handler = new DefaultMethodSecurityExpressionHandler();
        // With no prefix, hasRole('read_ChemicalCompound') matches that authority as written
        // instead of ROLE_read_ChemicalCompound.
        handler.setDefaultRolePrefix(null);
        handler.setPermissionEvaluator(permissionEvaluator);
        handler.setRoleHierarchy(roleHierarchy);
        return handler;
    }
}
