// Stand-in for the Zendesk support SDK (not served by the registry): a user known by e-mail, external
// id and name, none of them required.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private final String email;
    private final String externalId;
    private final String name;

    private AnonymousIdentity(String email, String externalId, String name) {
        this.email = email;
        this.externalId = externalId;
        this.name = name;
    }

    public static class Builder {
        private String email;
        private String externalId;
        private String name;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(email, externalId, name);
        }
    }
}
