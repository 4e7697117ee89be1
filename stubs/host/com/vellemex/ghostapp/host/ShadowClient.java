/*
 * Stand-in for the native part of com.vellemex.ghostapp.sdk.Client (a Robolectric shadow): the
 * account calls of libGhostmailSDK, answered by Backend. A login makes the ClientSession that the
 * native code would hand to the client.
 */
package com.vellemex.ghostapp.host;

import com.vellemex.ghostapp.sdk.Client;
import com.vellemex.ghostapp.sdk.ClientSession;
import com.vellemex.ghostapp.sdk.KryptosException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Client.class)
public class ShadowClient {
    @RealObject
    private Client client;

    @Implementation
    protected int init(String webServer) {
        return Backend.register(new Backend.ClientState());
    }

    @Implementation
    protected void free(int nativeInstance) {
        Backend.free(nativeInstance);
    }

    @Implementation
    protected void checkUsername(int nativeInstance, String username) throws KryptosException {
        Backend.checkUsername(username);
    }

    @Implementation
    protected void registerUser(int nativeInstance, String username, String password) throws KryptosException {
        Backend.registerUser(username, password);
    }

    @Implementation
    protected void login(int nativeInstance, String username, String password) throws KryptosException {
        login(nativeInstance, username, "", Backend.passwordHash(username, password));
    }

    @Implementation
    protected void login(int nativeInstance, String username, String otp, String password) throws KryptosException {
        login(nativeInstance, username, otp, Backend.passwordHash(username, password));
    }

    @Implementation
    protected void login(int nativeInstance, String username, String otp, byte[] passwordHash) throws KryptosException {
        int session = Backend.login(Backend.handle(nativeInstance, Backend.ClientState.class), username, passwordHash, otp);
        ClientSession clientSession = ReflectionHelpers.callConstructor(ClientSession.class, ClassParameter.from(int.class, session));
        ReflectionHelpers.callInstanceMethod(client, "setClientSession", ClassParameter.from(ClientSession.class, clientSession));
    }

    @Implementation
    protected byte[] getPasswordHash(int nativeInstance, String username, String password) throws KryptosException {
        return Backend.passwordHash(username, password);
    }

    @Implementation
    protected void setDeviceType(int nativeInstance, int deviceType) throws KryptosException {
        Backend.handle(nativeInstance, Backend.ClientState.class).deviceType = deviceType;
    }

    @Implementation
    protected void setDeviceToken(int nativeInstance, String deviceToken) throws KryptosException {
        Backend.handle(nativeInstance, Backend.ClientState.class).deviceToken = deviceToken;
    }
}
