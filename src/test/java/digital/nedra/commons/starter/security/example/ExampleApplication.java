package digital.nedra.commons.starter.security.example;

import digital.nedra.commons.starter.security.config.BasicMatchersConfiguration;
import digital.nedra.commons.starter.security.config.BearerMatchersConfiguration;
import digital.nedra.commons.starter.security.oauth2.bearer.utils.SecurityUtils;

import java.util.List;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.config.Customizer;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host application of the README's walk-through: the starter comes in through its
 * auto-configuration only. Its settings are in application-example.properties.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        new SpringApplicationBuilder(ExampleApplication.class).profiles("example").run(args);
    }

    @Bean
    BearerMatchersConfiguration apiMatchers() {
        // Any valid JWT is enough at the chain level; finer checks sit on the controller methods.
        return new BearerMatchersConfiguration(List.of("/api/**"), "isAuthenticated()");
    }

    @Bean
    BasicMatchersConfiguration basicMatchers() {
        // hasRole('OPERATOR') checks ROLE_OPERATOR, which roles("OPERATOR") on the user below
        // grants.
        return new BasicMatchersConfiguration(List.of("/basic/**"), "hasRole('OPERATOR')");
    }

    @Bean
    Customizer<AuthenticationManagerBuilder> basicUsers() {
        // The {noop} prefix tells the provider's default delegating password encoder that the
        // password is stored as plain text, so operator/secret logs in.
        return builder -> builder.authenticationProvider(new DaoAuthenticationProvider(new InMemoryUserDetailsManager(
                User.withUsername("operator").password("{noop}secret").roles("OPERATOR").build())));
    }

    @RestController
    static class ExampleController {

        @GetMapping("/api/greeting")
        @PreAuthorize("hasRole('user')")
        public String greeting() {
            // Falls back to ? when no username is available.
            return "Hello, " + SecurityUtils.getUsername().orElse("?");
        }

        @GetMapping("/basic/status")
        public String status() {
            return "UP";
        }
    }
}
