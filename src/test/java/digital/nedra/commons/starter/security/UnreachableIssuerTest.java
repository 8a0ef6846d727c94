/*
 * Points the issuer URI at localhost port 1, while JWT keys still come from the mock server, to
 * check that the json endpoint fails when discovery cannot be read.
 */
package digital.nedra.commons.starter.security;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "starters.security.oauth2.issuer-uri=http://localhost:1")
class UnreachableIssuerTest extends StarterTestBase {

    @DynamicPropertySource
    static void jwkSetUri(DynamicPropertyRegistry registry) {
        registry.add("spring.security.oauth2.resourceserver.jwt.jwk-set-uri", () -> server.jwksUrl("default").toString());
    }

    @Test
    void jsonFailsWhenDiscoveryFails() {
        // The exception escapes MockMvc, and the test checks only its root cause message.
        assertThatThrownBy(() -> call("/api/uaa/json", withRoles()))
                .hasRootCauseMessage("Unable to resolve oidc configuration");
    }
}
