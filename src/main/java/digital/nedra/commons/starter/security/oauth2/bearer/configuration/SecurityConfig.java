/*
 * Builds two Spring Security filter chains and a JWT decoder: a basic-auth chain for requests
 * matched by BasicMatchersConfiguration beans and a stateless bearer-token chain for requests
 * matched by BearerMatchersConfiguration beans, each created only when at least one such bean
 * exists. Authorization rules for each chain come from injected request-registry customizers,
 * while optional exception-handling and authentication-manager customizers are applied when
 * present. The bearer chain validates tokens with the decoder built here, whose JWK set URI comes
 * from OIDC discovery when available and otherwise from the resource-server properties.
 */
package digital.nedra.commons.starter.security.oauth2.bearer.configuration;

import static org.springframework.security.config.Customizer.withDefaults;

import digital.nedra.commons.starter.security.config.BasicMatchersConfiguration;
import digital.nedra.commons.starter.security.config.BearerMatchersConfiguration;
import digital.nedra.commons.starter.security.config.RequestMatcherUtil;
import digital.nedra.commons.starter.security.dto.OidcConfigurationDto;
import digital.nedra.commons.starter.security.service.OidcConfigurationResolver;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.util.CollectionUtils;

@EnableWebSecurity
@Configuration
@RequiredArgsConstructor
class SecurityConfig {

    private final OAuth2ResourceServerProperties resourceServerProperties;
    private final Customizer<AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry> bearerAuthorizeRequestsCustomizer;
    private final Customizer<AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry> basicAuthorizeRequestsCustomizer;
    private final OidcConfigurationResolver oidcConfigurationResolver;
    /**
     * These optional fields are injected after construction and stay null when no matching bean
     * exists, so the chain methods check them before use.
     */
    @Autowired(required = false)
    private Customizer<ExceptionHandlingConfigurer<HttpSecurity>> exceptionHandlingConfigurerCustomizer;

    @Autowired(required = false)
    private Customizer<AuthenticationManagerBuilder> authenticationManagerBuilderCustomizer;

    @Autowired(required = false)
    private Customizer<ExceptionHandlingConfigurer<HttpSecurity>> exceptionHandlingCustomizer;

    /**
     * Constructor-injected lists of every matcher bean of each type; RequestMatcherUtil turns each
     * list into the security matcher that decides which requests that chain handles.
     */
    private final List<BasicMatchersConfiguration> basicMatchersConfigurations;
    private final List<BearerMatchersConfiguration> bearerMatchersConfigurations;

    /**
     * Order 10 puts this chain ahead of the bearer chain at 30, so a request matched by both is
     * handled here with HTTP Basic.
     */
    @Bean
    @Order(10)
    @ConditionalOnBean(BasicMatchersConfiguration.class)
    public SecurityFilterChain basicFilterChain(final HttpSecurity http) throws Exception {
        if (Objects.nonNull(exceptionHandlingCustomizer)) {
            http.exceptionHandling(exceptionHandlingCustomizer);
        }
        // Runs before build so the shared AuthenticationManagerBuilder is customized while this
        // chain's authentication manager is still being assembled.
        if (authenticationManagerBuilderCustomizer != null) {
            authenticationManagerBuilderCustomizer.customize(http.getSharedObject(AuthenticationManagerBuilder.class));
        }
        // CSRF is disabled and no session policy is set, so this chain keeps the default session
        // handling, unlike the bearer chain.
        return http
                .csrf(AbstractHttpConfigurer::disable)
                .securityMatcher(RequestMatcherUtil.toRequestMatcher(basicMatchersConfigurations))
                .authorizeHttpRequests(basicAuthorizeRequestsCustomizer)
                .httpBasic(withDefaults())
                .build();
    }

    @Bean
    @Order(30)
    @ConditionalOnBean(BearerMatchersConfiguration.class)
    public SecurityFilterChain bearerFilterChain(HttpSecurity http) throws Exception {
        if (Objects.nonNull(exceptionHandlingCustomizer)) {
            http.exceptionHandling(exceptionHandlingCustomizer);
        }

        http.cors(withDefaults())
                .csrf(AbstractHttpConfigurer::disable);
        // No server session is created or used, so every request on this chain must carry its own
        // bearer token.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
        http.securityMatcher(RequestMatcherUtil.toRequestMatcher(bearerMatchersConfigurations))
                .authorizeHttpRequests(bearerAuthorizeRequestsCustomizer);
        if (exceptionHandlingConfigurerCustomizer != null) {
            http.exceptionHandling(exceptionHandlingConfigurerCustomizer);
        }
        // JWT validation with default settings picks up the JwtDecoder bean defined below.
        http.oauth2ResourceServer(oAuth2ResourceServerConfigurer -> oAuth2ResourceServerConfigurer.jwt(withDefaults()));
        return http.build();
    }

    /**
     * Only the first configured algorithm is used: with jws-algorithms set to RS256 and ES256, the
     * decoder accepts RS256-signed tokens only; Spring Boot defaults this list to RS256.
     */
    @Bean
    public JwtDecoder jwtDecoder() {
        var jwkSetUri = resolveJwksSetUri();
        List<String> jwsAlgorithms = resourceServerProperties.getJwt().getJwsAlgorithms();
        String firstJwsAlgorithm = CollectionUtils.firstElement(jwsAlgorithms);
        return NimbusJwtDecoder
                .withJwkSetUri(jwkSetUri)
                .jwsAlgorithm(SignatureAlgorithm.from(firstJwsAlgorithm))
                .build();
    }

    /**
     * Discovery takes priority: when the resolver returns a document with a JWKS URI that value is
     * used, and when it returns nothing or a document without one, map yields empty and the
     * jwk-set-uri property is used.
     */
    private String resolveJwksSetUri() {
        String jwkSetUriFromResource = resourceServerProperties.getJwt().getJwkSetUri();
        return oidcConfigurationResolver.getOidcConfiguration()
                .map(OidcConfigurationDto::getJwksUri)
                .orElse(jwkSetUriFromResource);
    }
}
