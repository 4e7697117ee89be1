/*
 * Wraps a native client object held as an int handle that the constructor gets from init. Each
 * public method lowercases the username it is given, if any, and forwards the call to the matching
 * native method with that handle. All public instance methods are synchronized, so calls on one
 * Client run one at a time. Every login releases any held ClientSession, getClientSession works
 * only after setClientSession has stored one, and free releases the session and then the native
 * object.
 */
package com.vellemex.ghostapp.sdk;

import com.vellemex.ghostapp.sdk.callbacks.SessionExpiredCallback;

import java.util.Locale;

public class Client 
{
    /**
     * Handle from init, passed to every native call and never changed after construction.
     */
    private int nativeInstance = 0;
    /**
     * Stays null until setClientSession stores one, and login and free reset it.
     */
    private ClientSession clientSession = null;
    
    private static final String LOG_TAG = Client.class.getSimpleName();
    private static SessionExpiredCallback sessionExpiredCallback = null;

    public Client(String webServer) throws GhostmailException
    {
        nativeInstance = init(webServer);
    }
    
    public synchronized void checkUsername(String username) throws GhostmailException, KryptosException
    {
        Common.throwIfUIThread();

        // Every method that sends a username lowercases it in the same way on every device
        // (Locale.ROOT), so register, login and hashing see the same form.
        username = username.toLowerCase(Locale.ROOT);
        checkUsername(nativeInstance, username);
    }
    
    public synchronized void registerUser(String username, String password) throws GhostmailException, KryptosException
    {
        Common.throwIfUIThread();

        username = username.toLowerCase(Locale.ROOT);
        registerUser(nativeInstance, username, password);
    }
    
    public synchronized void login(String username, String password) throws GhostmailException, KryptosException
    {
        Common.throwIfUIThread();

        // The earlier session is released before the new login, so a failed login leaves no
        // session and getClientSession throws.
        if(this.clientSession != null) {
            this.clientSession.free();
            this.clientSession = null;
        }
        username = username.toLowerCase(Locale.ROOT);
        login(nativeInstance, username, password);
    }
        
    public synchronized void login(String username, String password, String otp) throws GhostmailException, KryptosException
    {
        Common.throwIfUIThread();

        if(this.clientSession != null) {
            this.clientSession.free();
            this.clientSession = null;
        }

        username = username.toLowerCase(Locale.ROOT);
        // The native overload takes the one-time code before the password, so the arguments are
        // swapped relative to this method's parameters.
        login(nativeInstance, username, otp, password);
    }

    public synchronized void login(String username, byte[] passwordHash, String otp) throws GhostmailException, KryptosException
    {
        Common.throwIfUIThread();

        if(this.clientSession != null) {
            this.clientSession.free();
            this.clientSession = null;
        }

        // A null code becomes "" so the native call always receives a string, while the
        // String-password overload passes its code unchanged.
        if(otp == null) {
            otp = "";
        }

        username = username.toLowerCase(Locale.ROOT);

        login(nativeInstance, username, otp, passwordHash);
    }

    /**
     * Unlike the login calls this has no UI-thread check, and the username is lowercased as in
     * login, so the hash is computed for the same name the byte[] login overload sends.
     */
    public synchronized byte[] getPasswordHash(String username, String password) throws KryptosException
    {
        if(password == null || username == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        if(password.isEmpty() || username.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be empty");
        }

        username = username.toLowerCase(Locale.ROOT);

        return getPasswordHash(nativeInstance, username, password);
    }
    
    public synchronized void setDeviceType(ClientTypes.DeviceType deviceType) throws GhostmailException, KryptosException
    {
        // Sends the enum's getValue() number, not its ordinal.
        setDeviceType(nativeInstance, deviceType.getValue());
    }
    
    public synchronized void setDeviceToken(String deviceToken) throws GhostmailException, KryptosException
    {
        setDeviceToken(nativeInstance, deviceToken);
    }
    
	public synchronized ClientSession getClientSession() throws GhostmailException 
	{
        if(this.clientSession == null) {
            throw new GhostmailException("Session is not initialized.");
        }
		
        return this.clientSession;
	}
	
	public synchronized void free()
	{
        // The session is released before the native instance, and the field is cleared so a second
        // free does not release it again.
        if(this.clientSession != null) {
            this.clientSession.free();
            this.clientSession = null;
        }
        free(nativeInstance);
	}
    
    protected void setClientSession(ClientSession clientSession)
    {
        this.clientSession = clientSession;
    }

    public static void setSessionExpiredCallback(SessionExpiredCallback callback)
    {
        // Static, so the last callback set applies to every Client.
        sessionExpiredCallback = callback;
    }

    public static void onSessionExpired()
    {
        if(sessionExpiredCallback != null) {
            try {
                sessionExpiredCallback.onSessionExpired();
            } catch (Throwable e) {
                // exceptions thrown by the callback are ignored
            }
        }
    }

    // Natives
    
    private native int init(String webServer) throws GhostmailException;
    /**
     * Each native method takes the handle from init as its first argument.
     */
    private native void free(int nativeInstance);
    private native void checkUsername(int nativeInstance, String username) throws GhostmailException, KryptosException;
    private native void registerUser(int nativeInstance, String username, String password) throws GhostmailException, KryptosException;
    private native void login(int nativeInstance, String username, String password) throws GhostmailException, KryptosException;
    private native void login(int nativeInstance, String username, String otp, String password) throws GhostmailException, KryptosException;
    private native void login(int nativeInstance, String username, String otp, byte[] passwordHash) throws GhostmailException, KryptosException;
    private native byte[] getPasswordHash(int nativeInstance, String username, String password) throws KryptosException;
    private native void setDeviceType(int nativeInstance, int deviceType) throws GhostmailException, KryptosException;
    private native void setDeviceToken(int nativeInstance, String deviceToken) throws GhostmailException, KryptosException;

}
