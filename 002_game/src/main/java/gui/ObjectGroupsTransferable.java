/*
 * Wraps an array of object groups so Swing drag-and-drop or clipboard code can move it under one
 * custom flavor. A null array makes the instance support no flavor and refuse every data request.
 */
package gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import mechanics.editor.ObjectGroup;

public class ObjectGroupsTransferable implements Transferable {
    public static final DataFlavor DATA_FLAVOR = new DataFlavor(
        ObjectGroupsTransferable.class, "Object group(s)");
    
    public static final DataFlavor[] DATA_FLAVORS = { DATA_FLAVOR };
    
    /**
     * With null groups, isDataFlavorSupported is false for every flavor, so getTransferData on
     * this shared instance always throws.
     */
    protected static final ObjectGroupsTransferable EMPTY = 
        new ObjectGroupsTransferable(null);
    
    
    ObjectGroup[] groups;
    
    
    public ObjectGroupsTransferable(ObjectGroup[] groups) {
        this.groups = groups;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) 
            throws UnsupportedFlavorException {
        
        // The flavor check also covers null groups, since isDataFlavorSupported returns false for
        // them.
        if (groups != null && isDataFlavorSupported(flavor)) {
            return groups;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return DATA_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only DATA_FLAVOR matches.
        return (groups == null) ? false : DATA_FLAVOR.equals(flavor);
    }

}
