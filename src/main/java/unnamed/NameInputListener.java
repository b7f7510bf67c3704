/*
 * Handles the role-name dialog for the MainCanvas that owns a RoleCreationScreen. On confirm it
 * copies the field text into the role name and checks it; on hide it drops the field, the form and
 * the name.
 */
package unnamed;

final class NameInputListener implements LifecycleHooks {
    private final RoleCreationScreen owner;

    NameInputListener(RoleCreationScreen owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onShow3() {
        // A name that fails isValidRoleName shows an error, is reset to empty, and the form stays
        // shown for another try. A valid name hides the form.
        MainCanvas.setRoleName(RoleCreationScreen.getOwner(this.owner), MainCanvas.getRoleField(RoleCreationScreen.getOwner(this.owner)).getText());
        if(!MainCanvas.isValidRoleName(MainCanvas.getRoleName(RoleCreationScreen.getOwner(this.owner)))) {
            RoleCreationScreen.getOwner(this.owner).showError("\u89D2\u8272\u540D\u4E0D\u5408\u6CD5");
            MainCanvas.setRoleName(RoleCreationScreen.getOwner(this.owner), "");
            MainCanvas.getRoleForm(RoleCreationScreen.getOwner(this.owner)).setShown(true);
            return;
        }

        MainCanvas.getRoleForm(RoleCreationScreen.getOwner(this.owner)).setShown(false);
    }

    @Override
    public final void onHide2() {
        // Clearing the references and the name means the next dialog starts from nothing.
        MainCanvas.setRoleField(RoleCreationScreen.getOwner(this.owner), null);
        MainCanvas.setRoleForm(RoleCreationScreen.getOwner(this.owner), null);
        MainCanvas.setRoleName(RoleCreationScreen.getOwner(this.owner), "");
    }
}
