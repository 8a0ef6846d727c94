package digital.nedra.commons.starter.security.oauth2.bearer.dto;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The current user as described by the claims of the JWT.
 */
@Value
@Builder
public class UserInfo {

    String username;
    Set<String> roles;
    String name;
    String givenName;
    String familyName;
    String nickName;
    String preferredUsername;
    String profile;
    String email;
    boolean emailVerified;
    String gender;
    String birthdate;
    String zoneInfo;
    String locale;
    String phoneNumber;
    boolean phoneNumberVerified;
}
