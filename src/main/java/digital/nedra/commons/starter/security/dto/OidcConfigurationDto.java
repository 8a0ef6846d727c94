package digital.nedra.commons.starter.security.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The fields of an OIDC discovery document that the starter reads.
 */
@Data
public class OidcConfigurationDto {

    private String issuer;
    @JsonProperty("authorization_endpoint")
    private String authorizationEndpoint;
    @JsonProperty("token_endpoint")
    private String tokenEndpoint;
    @JsonProperty("jwks_uri")
    private String jwksUri;
}
