// Stand-in for the Facebook SDK's LoginResult: a successful login (its token is then current).
package com.facebook.login;

public class LoginResult {
}
