package digital.nedra.commons.starter.security.config;

import java.util.List;

/**
 * Separate subtype so basic matchers inject apart from bearer ones.
 */
public class BasicMatchersConfiguration extends MatchersConfiguration {

    public BasicMatchersConfiguration(List<String> antMatchers, String spelExp) {
        super(antMatchers, spelExp);
    }
}
