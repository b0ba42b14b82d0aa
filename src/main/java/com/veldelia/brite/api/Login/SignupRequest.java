package com.veldelia.brite.api.Login;

import com.veldelia.brite.api.profile.ProfileUpdateRequest;

/**
 * Signup sends the profile update (same endpoint) with only email and names set.
 */
public class SignupRequest extends ProfileUpdateRequest {
}
