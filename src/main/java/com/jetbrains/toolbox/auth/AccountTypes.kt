/*
 * Gives the model's credential, auth and token types the names the auth code uses.
 */
package com.jetbrains.toolbox.auth

import com.jetbrains.toolbox.model.AccountTokens
import com.jetbrains.toolbox.model.AuthInfo
import com.jetbrains.toolbox.model.UserCredentials

typealias AccountInfo = UserCredentials

typealias AccountRecord = AuthInfo

typealias AuthTokens = AccountTokens
