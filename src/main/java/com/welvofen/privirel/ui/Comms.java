/*
 * Gathers the client objects for several backend services into one holder whose fields are fixed
 * at construction, built by the nested Builder. The caller gives the builder a context,
 * credentials and an HTTP client, optionally sets authentication and environment, then calls
 * build. The Comms constructor asks the builder for each API, and each builder accessor creates
 * its instance on first request and caches it. Every API that takes an authenticator therefore
 * gets the single one the builder made. Values set after an instance exists never reach it, so
 * setters must come before build and before any call to authenticator.
 */
package com.welvofen.privirel.ui;

import android.content.Context;

import okhttp3.OkHttpClient;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.kirja.AudioBookAPI;
import privirel.ng.data.playIntegrity.AndroidIntegrityApi;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.katsomo.KatsomoAPI;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.mediamorph.WatchableAPI;
import privirel.ng.restapi.EpgApiImpl;
import privirel.ng.restapi.RestAPI;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

/**
 * Holds one instance of each service API. Builder creates them all around the same OkHttpClient
 * and, where an API takes one, the same PrivirelAuthenticator.
 */
public class Comms {
    private final RestAPI restApi;
    private final ViewAPI viewApi;
    private final UserAccountAPI userAccountApi;
    private final UserPrefsAPI userPrefsApi;
    private final EpgApiImpl epgApiImpl;
    private final WatchableAPI watchableApi;
    private final PrivirelAuthenticator authenticator;
    private final KatsomoAPI katsomoApi;
    private final AudioBookAPI audioBookApi;
    private final KatsomoAPI cmoreApi;
    private final AndroidIntegrityApi androidIntegrityApi;

    /**
     * Reading the builder here creates every API, starting with the authenticator so the later
     * accessors reuse it; building twice from one builder gives two holders around the same cached
     * instances.
     */
    private Comms(final Builder builder) {
        this.authenticator = builder.authenticator();
        this.restApi = builder.restApi();
        this.katsomoApi = builder.katsomoApi();
        this.cmoreApi = builder.cmoreApi();
        this.viewApi = builder.viewApi();
        this.userAccountApi = builder.userAccountApi();
        this.userPrefsApi = builder.userPrefsApi();
        this.watchableApi = builder.watchableApi();
        this.epgApiImpl = builder.epgApiImpl();
        this.audioBookApi = builder.audioBookApi();
        this.androidIntegrityApi = builder.androidIntegrityApi();
    }

    PrivirelAuthenticator getAuthenticator() {
        return authenticator;
    }

    RestAPI getRestApi() {
        return restApi;
    }

    ViewAPI getViewApi() {
        return viewApi;
    }

    UserAccountAPI getUserAccountApi() {
        return userAccountApi;
    }

    UserPrefsAPI getUserPrefsApi() {
        return userPrefsApi;
    }

    WatchableAPI getWatchableApi() {
        return watchableApi;
    }

    EpgApiImpl epgApiImpl() {
        return epgApiImpl;
    }

    /**
     * Retrieve audio book related api
     *
     * @return audio book api
     */
    AudioBookAPI getAudioBookApi() {
        return audioBookApi;
    }

    AndroidIntegrityApi getAndroidIntegrityApi() {
        return androidIntegrityApi;
    }

    public static class Builder {
        private final OkHttpClient client;
        private final Context context;
        private final Credentials credentials;
        /**
         * Stays null unless set, and is passed to the authenticator as is.
         */
        private Authentication authentication = null;
        /**
         * Defaults to production; the two KatsomoAPI instances do not read it and are always given
         * their own production environment.
         */
        private PrivirelEnvironment environment = PrivirelEnvironment.Production;
        private AccountInformation accountInformation;
        /**
         * Filled on the first successful call to authenticator() and reused after that.
         */
        private PrivirelAuthenticator authenticator = null;
        private RestAPI restApi;
        private ViewAPI viewApi;
        private UserAccountAPI userAccountApi;
        private UserPrefsAPI userPrefsApi;
        private EpgApiImpl epgApiImpl;
        private WatchableAPI watchableApi;
        private AudioBookAPI audioBookApi;
        private KatsomoAPI katsomoApi;
        private KatsomoAPI cmoreApi;
        private AndroidIntegrityApi androidIntegrityApi;

        public Builder(final Context context,
                       final Credentials credentials,
                       final OkHttpClient client) {
            // Keeping the application context stops the builder, the APIs and the credential
            // manager from holding a shorter-lived context such as an Activity.
            this.context = context.getApplicationContext();
            this.credentials = credentials;
            this.client = client;
        }

        public Builder authentication(final Authentication authentication) {
            this.authentication = authentication;
            return this;
        }
        public Builder environment(final PrivirelEnvironment environment) {
            this.environment = environment;
            return this;
        }
        public Builder accountInformation(final AccountInformation accountInformation) {
            this.accountInformation = accountInformation;
            return this;
        }

        /**
         * On the first call with non-null credentials this builds the authenticator from the
         * environment, credentials, platform, auth secret, authentication, client and credential
         * manager as they are at that moment, then returns that same object on every later call.
         * With null credentials nothing is built, null is returned, and each API built later
         * receives null as its authenticator. Because this method is public, calling it before
         * environment or authentication are set fixes the current defaults into the authenticator.
         */
        public PrivirelAuthenticator authenticator() {
            if ((authenticator == null) && null != credentials) {
                this.authenticator = new PrivirelAuthenticator(
                        environment,
                        credentials,
                        Utility.getPlatform(),
                        Utility.getAuthSecret(),
                        authentication,
                        client,
                        CredentialManager.getInstance(context));

            }
            return authenticator;
        }

        /**
         * Creation of the authenticator and each API happens here, through the private accessors
         * below.
         */
        public Comms build() {
            return new Comms(this);
        }

        /**
         * Each private accessor below follows one pattern: build on the first call with the
         * current environment, the shared authenticator and the client, cache the result and
         * return it thereafter.
         */
        private RestAPI restApi() {
            if (restApi == null) {
                this.restApi = new RestAPI(context, environment, authenticator(), client);
            }
            return restApi;
        }

        /**
         * Gets only the client, with no authenticator and a fixed production environment; cmoreApi
         * below differs only in the selected service.
         */
        private KatsomoAPI katsomoApi() {
            if (katsomoApi == null) {
                this.katsomoApi = new KatsomoAPI(client, KatsomoAPI.Service.Katsomo, KatsomoAPI.Environment.Production);
            }
            return katsomoApi;
        }

        private KatsomoAPI cmoreApi() {
            if (cmoreApi == null) {
                this.cmoreApi = new KatsomoAPI(client, KatsomoAPI.Service.Cmore, KatsomoAPI.Environment.Production);
            }
            return cmoreApi;
        }

        private ViewAPI viewApi() {
            if (viewApi == null) {
                this.viewApi = new ViewAPI(environment, authenticator(), client);
            }
            return viewApi;
        }

        private UserAccountAPI userAccountApi() {
            if (userAccountApi == null) {
                this.userAccountApi = new UserAccountAPI(environment, authenticator(), client);
            }
            return userAccountApi;
        }

        private UserPrefsAPI userPrefsApi() {
            if (userPrefsApi == null) {
                this.userPrefsApi = new UserPrefsAPI(environment, authenticator(), client);
            }
            return userPrefsApi;
        }

        private AndroidIntegrityApi androidIntegrityApi() {
            if (androidIntegrityApi == null) {
                this.androidIntegrityApi = new AndroidIntegrityApi(environment, authenticator(), client);
            }
            return androidIntegrityApi;
        }

        private WatchableAPI watchableApi() {
            if (watchableApi == null) {
                this.watchableApi = new WatchableAPI(environment, authenticator(), client);
            }
            return watchableApi;
        }

        /**
         * Besides RestAPI, this is the only API that also receives the application context.
         */
        private EpgApiImpl epgApiImpl() {
            if (epgApiImpl == null) {
                this.epgApiImpl = new EpgApiImpl(environment, authenticator(), client, context);
            }
            return epgApiImpl;
        }

        private AudioBookAPI audioBookApi() {
            if (audioBookApi == null) {
                this.audioBookApi = new AudioBookAPI(environment, authenticator(), client);
            }
            return audioBookApi;
        }

        /**
         * Exposes the environment the APIs will be built with, which is production unless changed.
         */
        public PrivirelEnvironment environment() {
            return environment;
        }
    }
}
