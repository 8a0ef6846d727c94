/*
 * Runs the example application with the issuer URI pointed at the mock server's default issuer and
 * Keycloak role mapping enabled. Through MockMvc it checks the bean set, the bearer and basic
 * chains, the SpEL rules, method security, the me and json endpoints, and the SecurityUtils
 * helpers. Tokens come from the base class, so roles passed to withRoles reach the authorities
 * through the Keycloak converter.
 */
package digital.nedra.commons.starter.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import digital.nedra.commons.starter.security.oauth2.bearer.endpoint.SecurityEndpoint;
import digital.nedra.commons.starter.security.oauth2.bearer.utils.SecurityUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Issuer URI set: keys and client settings come from OIDC discovery; Keycloak roles on.
 */
@TestPropertySource(properties = "starters.security.oauth2.keycloak.enable=true")
class IssuerDiscoveryTest extends StarterTestBase {

    @DynamicPropertySource
    static void issuer(DynamicPropertyRegistry registry) {
        // The server is started in the base class's static block, so its URL is known before the
        // context reads this property.
        registry.add("starters.security.oauth2.issuer-uri", () -> server.issuerUrl("default").toString());
    }

    @Test
    void autoConfigurationBringsTheStarterBeans(@Autowired ApplicationContext context) {
        // No SecurityFilterChain beans other than these two may be present.
        assertThat(context.getBeansOfType(SecurityFilterChain.class))
                .containsOnlyKeys("basicFilterChain", "bearerFilterChain");
        assertThat(context.getBean(JwtDecoder.class)).isNotNull();
        assertThat(context.getBean(SecurityEndpoint.class)).isNotNull();
    }

    @Test
    void bearerChainNeedsAValidJwtAndAppliesTheSpelRule() throws Exception {
        call("/api/uaa/me", null).andExpect(status().isUnauthorized());
        // A token from the mock server's other issuer is rejected with 401, just as a missing
        // token is.
        call("/api/uaa/me", token("other", Map.of())).andExpect(status().isUnauthorized());
        // A valid token whose only role is user fails the adminMatchers rule hasRole('admin'), so
        // the answer is 403, not 401.
        call("/admin/x", withRoles("user")).andExpect(status().isForbidden());
        call("/outside", null).andExpect(status().isNotFound());
    }

    @Test
    void basicChainChecksTheApplicationsUsers() throws Exception {
        mvc.perform(get("/basic/status").with(httpBasic("operator", "secret"))).andExpect(status().isOk());
        mvc.perform(get("/basic/status").with(httpBasic("operator", "wrong"))).andExpect(status().isUnauthorized());
    }

    @Test
    void keycloakRolesDriveSpelRulesAndPreAuthorize() throws Exception {
        // Role admin passes the rule; the 404 only shows that the request got past security,
        // because nothing maps /admin/x.
        call("/admin/x", withRoles("admin")).andExpect(status().isNotFound());
        call("/api/greeting", withRoles("user")).andExpect(status().isOk());
        call("/api/greeting", token("default", Map.of())).andExpect(status().isForbidden());
    }

    @Test
    void meDescribesTheJwtUser() throws Exception {
        call("/api/uaa/me", withRoles("user"))
                .andExpect(jsonPath("$.username").value("alice"))
                .andExpect(jsonPath("$.roles[0]").value("ROLE_user"))
                .andExpect(jsonPath("$.emailVerified").value(true))
                .andExpect(jsonPath("$.phoneNumber").value("+15550100"))
                .andExpect(jsonPath("$.phoneNumberVerified").value(true));
    }

    @Test
    void jsonComesFromDiscovery() throws Exception {
        // The URLs match the mock server's default issuer. The client ID and scopes come from the
        // base class's properties: scopes[1] is email, taken from openid,email.
        call("/api/uaa/json", withRoles())
                .andExpect(jsonPath("$.issuer").value(server.issuerUrl("default").toString()))
                .andExpect(jsonPath("$.authorizationUrl").value(server.authorizationEndpointUrl("default").toString()))
                .andExpect(jsonPath("$.tokenUrl").value(server.tokenEndpointUrl("default").toString()))
                .andExpect(jsonPath("$.clientId").value("client"))
                .andExpect(jsonPath("$.scopes[1]").value("email"));
    }

    @Test
    void securityUtilsReadTheCaller() throws Exception {
        // No request is running at this point, so the helpers see no caller and return empty.
        assertThat(SecurityUtils.getUser()).isEmpty();
        assertThat(SecurityUtils.getRoles()).isEmpty();
        call("/api/claims", token("default", Map.of("oid", "42", "email", "alice@example.org")))
                .andExpect(content().string("42 alice@example.org"));
    }
}
