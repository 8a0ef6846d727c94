/*
 * Registers a JWT authentication converter only when starters.security.oauth2.keycloak.enable is
 * true; it keeps the inherited principal handling and swaps in
 * KeycloakJwtGrantedAuthoritiesConvertor for granted authorities, set once in the constructor.
 */
package digital.nedra.commons.starter.security.oauth2.bearer.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.stereotype.Component;

@ConditionalOnProperty(name = "starters.security.oauth2.keycloak.enable", havingValue = "true")
@Component
public class KeycloakAuthenticationConverter extends JwtAuthenticationConverter {

    public KeycloakAuthenticationConverter() {
        this.setJwtGrantedAuthoritiesConverter(new KeycloakJwtGrantedAuthoritiesConvertor());
    }
}
