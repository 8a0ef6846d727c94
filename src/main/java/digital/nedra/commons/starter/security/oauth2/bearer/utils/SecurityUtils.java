package digital.nedra.commons.starter.security.oauth2.bearer.utils;

import digital.nedra.commons.starter.security.oauth2.bearer.dto.UserInfo;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Utility class for Spring Security.
 */
public final class SecurityUtils {

  public static final String PREFERRED_USERNAME_CLAIM = "preferred_username";

  public static final String OID_CLAIM = "oid";

  private SecurityUtils() {
    // Throws so that reflective instantiation fails too.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Get the {@link Authentication} object from the {@link SecurityContextHolder}.
   *
   * @return Value of type {@link Authentication} have had set in {@link SecurityContextHolder}
   */
  public static Authentication getAuthentication() {
    // May be null when nothing has been authenticated on this thread.
    return SecurityContextHolder.getContext().getAuthentication();
  }

  /**
   * Get the {@link Jwt} object from the {@link Authentication} object.
   *
   * @return Value of type {@link Optional} of {@link Jwt} have had set in {@link SecurityContextHolder}
   */
  public static Optional<Jwt> getAccessToken() {
    // Only a Jwt principal counts. Anonymous or other principal types give an empty result rather
    // than an exception.
    return Optional.ofNullable(getAuthentication())
        .map(Authentication::getPrincipal)
        .filter(Jwt.class::isInstance)
        .map(Jwt.class::cast);
  }

  /**
   * Get the login of the current user.
   *
   * @return The username from {@link Jwt} token
   */
  public static Optional<String> getUsername() {
    return getClaimAsString(PREFERRED_USERNAME_CLAIM);
  }

  /**
   * Get the claim by name, from the {@link Jwt} token, as a {@link String}
   *
   * @param claim Name of the claim to be fetched
   * @return The value of the claim
   */
  public static Optional<String> getClaimAsString(String claim) {
    // An absent claim maps to null, which Optional.map turns into an empty Optional.
    return getAccessToken().map(item -> item.getClaimAsString(claim));
  }

  /**
   * Get the OID of the current user.
   *
   * @return The value of the User's OID
   */
  public static Optional<String> getUserOid() {
    return getClaimAsString(OID_CLAIM);
  }

  /**
   * Get a populated {@link UserInfo} object from the {@link Jwt}
   *
   * @return The {@link UserInfo} object
   */
  public static Optional<UserInfo> getUser() {
    return getAccessToken().map(SecurityUtils::convert);
  }

  /**
   * Get the roles set to the current user.
   *
   * @return {@link Set} of roles
   */
  public static Optional<Set<String>> getRoles() {
    // Authority strings are returned as stored, and duplicates collapse in the set. No authorities
    // gives an empty set, while no authentication gives an empty Optional.
    return Optional.ofNullable(getAuthentication())
        .map(Authentication::getAuthorities)
        .map(
            list ->
                list.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet()));
  }

  /**
   * Converts a {@link Jwt} to a {@link UserInfo}
   *
   * @param jwt The populated {@link Jwt}
   * @return The {@link UserInfo} populated with the claims in the {@link Jwt}
   */
  private static UserInfo convert(Jwt jwt) {
    // username and roles are read again from the current security context, not from the jwt
    // argument, so they always describe the authenticated caller. emailVerified and
    // phoneNumberVerified become false when the claim is absent or is anything other than "true",
    // ignoring case.
    return UserInfo.builder()
        .username(getUsername().orElse(null))
        .roles(getRoles().orElse(null))
        .name(jwt.getClaimAsString("name"))
        .givenName(jwt.getClaimAsString("given_name"))
        .familyName(jwt.getClaimAsString("family_name"))
        .nickName(jwt.getClaimAsString("nickname"))
        .preferredUsername(jwt.getClaimAsString("preferred_username"))
        .profile(jwt.getClaimAsString("profile"))
        .email(jwt.getClaimAsString("email"))
        .emailVerified(Boolean.parseBoolean(jwt.getClaimAsString("email_verified")))
        .gender(jwt.getClaimAsString("gender"))
        .birthdate(jwt.getClaimAsString("birthdate"))
        .zoneInfo(jwt.getClaimAsString("zoneinfo"))
        .locale(jwt.getClaimAsString("locale"))
        .phoneNumber(jwt.getClaimAsString("phone_number"))
        .phoneNumberVerified(
            Boolean.parseBoolean(jwt.getClaimAsString("phone_number_verified")))
        .build();
  }
}
