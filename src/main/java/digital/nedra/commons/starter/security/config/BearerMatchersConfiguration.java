/*
 * Marks matcher settings for the bearer chain; its own type lets SecurityConfig collect and detect
 * them apart from basic ones.
 */
package digital.nedra.commons.starter.security.config;

import java.util.List;

public class BearerMatchersConfiguration extends MatchersConfiguration {

    public BearerMatchersConfiguration(List<String> antMatchers, String spelExp) {
        super(antMatchers, spelExp);
    }
}
