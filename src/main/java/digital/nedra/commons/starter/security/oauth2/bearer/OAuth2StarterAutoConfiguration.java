/*
 * Entry configuration of the bearer starter: it binds OAuth2ResourceServerProperties and
 * OAuth2Properties, imports AuthorizeRequestsConfiguration and OidcConfigurationResolver, and
 * component-scans this package and its subpackages, which brings in the filter chains, method
 * security, the optional Keycloak converter and the /api/uaa endpoint. Extra properties are loaded
 * from oauth2-bearer-starter.properties on the classpath, and a log line marks startup once the
 * bean is initialized.
 */
package digital.nedra.commons.starter.security.oauth2.bearer;

import digital.nedra.commons.starter.common.config.properties.OAuth2Properties;
import digital.nedra.commons.starter.security.config.AuthorizeRequestsConfiguration;
import digital.nedra.commons.starter.security.service.OidcConfigurationResolver;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.Ordered;

@Configuration
@ComponentScan
@EnableConfigurationProperties({OAuth2ResourceServerProperties.class, OAuth2Properties.class})
@Import({AuthorizeRequestsConfiguration.class, OidcConfigurationResolver.class})
@PropertySource(value = "classpath:oauth2-bearer-starter.properties", encoding = "UTF-8")
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@Slf4j
public class OAuth2StarterAutoConfiguration {

    @PostConstruct
    public void init() {
        log.info("Starter: security-oauth2-bearer-starter started");
    }
}
