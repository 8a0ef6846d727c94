/*
 * Maps the realm roles of a Keycloak JWT to Spring Security authorities.
 */
package digital.nedra.commons.starter.security.oauth2.bearer.configuration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Each Keycloak realm role becomes the authority {@code ROLE_<role>}.
 */
class KeycloakJwtGrantedAuthoritiesConvertor implements Converter<Jwt, Collection<GrantedAuthority>> {

    @Override
    public Collection<GrantedAuthority> convert(Jwt jwt) {
        Map<String, Object> realmAccess = jwt.getClaimAsMap("realm_access");
        // A missing realm_access claim, or a roles entry that is not a collection, yields no
        // authorities rather than an error.
        if (realmAccess == null || !(realmAccess.get("roles") instanceof Collection<?> roles)) {
            return List.of();
        }
        // Each element is concatenated as text, so roles [user, admin] become ROLE_user and
        // ROLE_admin, which is what hasRole('user') and hasRole('admin') check.
        return roles.stream()
                .<GrantedAuthority>map(role -> new SimpleGrantedAuthority("ROLE_" + role))
                .toList();
    }
}
