/*
 * Turns the application's matcher beans into authorization rules, with one customizer for the
 * bearer chain and one for the basic chain. Both beans share toCustomizer, which receives every
 * bean of its subtype and registers one rule per configuration, in list order, on the chain's
 * request-matcher registry.
 */
package digital.nedra.commons.starter.security.config;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.web.access.expression.WebExpressionAuthorizationManager;

/**
 * Each chain's rules: every pattern of a configuration is allowed by that configuration's SpEL
 * expression.
 */
@Configuration
public class AuthorizeRequestsConfiguration {

    @Bean
    public Customizer<AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry> bearerAuthorizeRequestsCustomizer(
            List<BearerMatchersConfiguration> configurations) {
        return toCustomizer(configurations);
    }

    @Bean
    public Customizer<AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry> basicAuthorizeRequestsCustomizer(
            List<BasicMatchersConfiguration> configurations) {
        return toCustomizer(configurations);
    }

    private static Customizer<AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry> toCustomizer(
            List<? extends MatchersConfiguration> configurations) {
        // Each configuration gets a matcher built from its own patterns only, so its expression
        // never covers another configuration's paths; an empty list registers nothing. The
        // expression is parsed when the manager is built.
        return registry -> configurations.forEach(configuration -> registry
                .requestMatchers(RequestMatcherUtil.toRequestMatcher(List.of(configuration)))
                .access(new WebExpressionAuthorizationManager(configuration.getSpelExp())));
    }
}
