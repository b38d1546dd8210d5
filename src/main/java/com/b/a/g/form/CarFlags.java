/*
 * A set of boolean display flags. Only enabled, hidden, dirty and locked have setters, which
 * return this so calls chain, e.g. new CarFlags().enable().markDirty(). Every other field keeps
 * false, so isDisabled, isItalic, isBold, isBordered, isShadowed, isSelectable and isUnderlined
 * always return false.
 */
package com.b.a.g.form;

public class CarFlags {
    private boolean locked;
    private boolean shadowed;
    private boolean enabled=false;
    private boolean selectable;
    private boolean disabled;
    private boolean hidden;
    private boolean underlined;
    private boolean dirty;
    private boolean italic;
    private boolean bold;
    private boolean bordered;

    public boolean isEnabled() {
        return this.enabled;
    }
    
    public CarFlags enable() {
    	this.enabled=true;
     	return this;
    }

    public CarFlags hideOnUpdate() {
        this.hidden=true;
        return this;
    } // hideOnUpdate

    public CarFlags markDirty() {
        this.dirty=true;
        return this;
    } // markDirty
    
    /**
     * Package-private, so only classes in this package can set locked.
     */
    CarFlags lock() {
        this.locked=true;
        return this;
    } // lock

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isItalic() {
        return this.underlined;
    }

    public boolean isBold() {
        return this.italic;
    }

    public boolean isHidden() {
        return this.hidden;
    } // isHidden
 
    public boolean isDirty() {
        return this.dirty;
    } // isDirty
    
    public boolean isLocked() {
        return this.locked;
    } // isLocked
    
    public boolean isBordered() {
        return this.bordered;
    }

    public boolean isShadowed() {
        return this.shadowed;
    } // isShadowed

	public boolean isSelectable() {
		return selectable;
	}    
	public boolean isUnderlined() {
		return bold;
	}  
}
