/*
 * Shared setup for the starter tests: it boots the example application with client ID and scopes
 * set, starts one mock OAuth2 server for all subclasses, and offers helpers that mint bearer
 * tokens and send GET requests. Extras adds an admin rule and an endpoint that echoes claims
 * through SecurityUtils.
 */
package digital.nedra.commons.starter.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import digital.nedra.commons.starter.security.config.BearerMatchersConfiguration;
import digital.nedra.commons.starter.security.example.ExampleApplication;
import digital.nedra.commons.starter.security.oauth2.bearer.utils.SecurityUtils;

import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example application, loading the starter, with a mock OIDC provider and a few more paths.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
@Import(StarterTestBase.Extras.class)
@TestPropertySource(properties = {"starters.security.oauth2.client-id=client",
        "starters.security.oauth2.scopes=openid,email"})
abstract class StarterTestBase {

    // The server is static and started in the static block, so it runs before any
    // DynamicPropertySource supplier asks for its URLs, and it lives for the whole JVM.
    static final MockOAuth2Server server = new MockOAuth2Server();

    static {
        server.start();
    }

    @Autowired
    MockMvc mvc;

    static String token(String issuerId, Map<String, Object> claims) {
        // Tokens carry subject alice and audience client; issuerId picks which of the server's
        // issuers signs them.
        return "Bearer " + server.issueToken(issuerId, "alice", "client", claims).serialize();
    }

    static String withRoles(String... roles) {
        // realm_access.roles is the shape the Keycloak converter reads; the other claims feed the
        // me endpoint's checks.
        return token("default", Map.of("preferred_username", "alice", "email_verified", true,
                "phone_number", "+15550100", "phone_number_verified", true, "realm_access", Map.of("roles", List.of(roles))));
    }

    ResultActions call(String path, String authorization) throws Exception {
        var request = get(path);
        // A null authorization sends the request with no Authorization header at all.
        return mvc.perform(authorization == null ? request : request.header(HttpHeaders.AUTHORIZATION, authorization));
    }

    @TestConfiguration
    @RestController
    static class Extras {

        @Bean
        BearerMatchersConfiguration adminMatchers() {
            // Admin paths need the admin role; the subclasses' role checks rely on this rule.
            return new BearerMatchersConfiguration(List.of("/admin/**"), "hasRole('admin')");
        }

        @GetMapping("/api/claims")
        String claims() {
            return SecurityUtils.getUserOid().orElseThrow() + " " + SecurityUtils.getClaimAsString("email").orElseThrow();
        }
    }
}
