// Stand-in for the Zendesk support SDK (not served by the registry): a help-centre category.
package com.zendesk.sdk.model.helpcenter;

public class Category {
}
