/*
 * Enables method-level security annotations unless starters.security.custom-method-security-config
 * says otherwise; a missing property or the value false keeps it on, and any other value turns it
 * off.
 */
package digital.nedra.commons.starter.security.oauth2.bearer.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

@ConditionalOnProperty(name = "starters.security.custom-method-security-config", havingValue = "false", matchIfMissing = true)
@Configuration
@EnableMethodSecurity
public class DefaultMethodSecurityConfig {
}
