/*
 * Builds one request matcher out of the ant patterns of matcher configurations.
 */
package digital.nedra.commons.starter.security.config;

import java.util.List;

import lombok.experimental.UtilityClass;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@UtilityClass
public class RequestMatcherUtil {

    /**
     * Matches a request that any ant pattern of any of the configurations matches.
     */
    public static RequestMatcher toRequestMatcher(List<? extends MatchersConfiguration> configurations) {
        return new OrRequestMatcher(configurations.stream()
                .flatMap(configuration -> configuration.getAntMatchers().stream())
                .<RequestMatcher>map(AntPathRequestMatcher::antMatcher)
                .toList());
    }
}
