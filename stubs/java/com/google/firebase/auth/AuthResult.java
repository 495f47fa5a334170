// Stand-in for Firebase Auth's AuthResult (firebase-auth is not served): the result of a sign-in
// task of the FirebaseAuth stand-in.
package com.google.firebase.auth;

public interface AuthResult {
    /**
     * Only getUser is declared; Firebase's AuthResult also has getCredential and
     * getAdditionalUserInfo.
     */
    FirebaseUser getUser();
}
