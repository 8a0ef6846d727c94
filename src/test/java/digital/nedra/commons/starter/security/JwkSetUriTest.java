/*
 * Runs the example application without an issuer URI: JWT keys come from the mock server's JWK set
 * URL, and the json endpoint reports the configured authorization and token URLs. Extras adds a
 * basic rule for /api/uaa/me and an authentication entry point customizer. These check that both
 * chains apply the application's exception handling, and how a path named by both chains is
 * served.
 */
package digital.nedra.commons.starter.security;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import digital.nedra.commons.starter.security.config.BasicMatchersConfiguration;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * No issuer URI: keys from jwk-set-uri, configured URLs; Keycloak roles and the default method
 * security off; the application's own exception handling and a path both chains name.
 */
@Import(JwkSetUriTest.Extras.class)
@TestPropertySource(properties = {"starters.security.custom-method-security-config=true",
        "starters.security.oauth2.authorization-url=http://localhost/authorize",
        "starters.security.oauth2.token-url=http://localhost/token"})
class JwkSetUriTest extends StarterTestBase {

    @DynamicPropertySource
    static void jwkSetUri(DynamicPropertyRegistry registry) {
        // Only the key set is taken from the mock server; with no issuer URI, no discovery
        // document is read.
        registry.add("spring.security.oauth2.resourceserver.jwt.jwk-set-uri", () -> server.jwksUrl("default").toString());
    }

    @Test
    void keysFromJwkSetUriWithoutKeycloakRolesOrDefaultMethodSecurity() throws Exception {
        // With custom method security configured, the @PreAuthorize hasRole('user') on greeting is
        // not enforced, so a token holding only admin gets 200.
        call("/api/greeting", withRoles("admin")).andExpect(status().isOk());
        // Keycloak mapping is not enabled here, so realm role admin gives no ROLE_admin and the
        // admin rule answers 403.
        call("/admin/x", withRoles("admin")).andExpect(status().isForbidden());
    }

    @Test
    void jsonGivesTheConfiguredUrls() throws Exception {
        call("/api/uaa/json", withRoles())
                .andExpect(jsonPath("$.issuer").doesNotExist())
                .andExpect(jsonPath("$.authorizationUrl").value("http://localhost/authorize"))
                .andExpect(jsonPath("$.tokenUrl").value("http://localhost/token"))
                .andExpect(jsonPath("$.clientId").value("client"));
    }

    @Test
    void applicationExceptionHandlingAppliesToBothChains() throws Exception {
        // Missing credentials reach the teapot entry point on both the bearer chain and the basic
        // chain, giving 418 instead of 401.
        call("/api/uaa/json", null).andExpect(status().isIAmATeapot());
        call("/basic/status", null).andExpect(status().isIAmATeapot());
    }

    @Test
    void basicChainServesAPathBothChainsNameAndMeNeedsAJwt() throws Exception {
        // Without a token the answer is 404 rather than the 401 the bearer chain gives in
        // IssuerDiscoveryTest, which shows that the basic rule permitAll() decides this path.
        call("/api/uaa/me", null).andExpect(status().isNotFound());
    }

    @TestConfiguration
    static class Extras {

        @Bean
        BasicMatchersConfiguration meMatchers() {
            return new BasicMatchersConfiguration(List.of("/api/uaa/me"), "permitAll()");
        }

        @Bean
        Customizer<ExceptionHandlingConfigurer<HttpSecurity>> teapotEntryPoint() {
            return handling -> handling.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.I_AM_A_TEAPOT));
        }
    }
}
