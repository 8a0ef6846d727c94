package digital.nedra.commons.starter.security.config;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Ant patterns of one group of paths and the SpEL rule that allows them.
 */
@Getter
@RequiredArgsConstructor
public class MatchersConfiguration {

    private final List<String> antMatchers;
    private final String spelExp;
}
