// Stand-in for Google sign-in's client (the real one comes with Google Play services): only a field's type.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
}
