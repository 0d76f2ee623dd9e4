package net.lanriren.ancientwarfare.worldwar.client;

/** Vertical layout of the HQ screen's right panel. */
public record HeadquartersRightPanelLayout(int groupTop, int groupBottom, int groupButtonsTop, int rosterHeaderY,
                                           int listTop, int listBottom, int commandTop) {
    /** {@code expanded} gives the group list the space down to the command controls and collapses the roster. */
    public static HeadquartersRightPanelLayout calculate(int screenHeight, boolean expanded) {
        int groupTop = 64;
        int commandTop = screenHeight - 47;
        int listBottom = commandTop - 5;
        // When collapsed, the group list takes half the height above 200, at least 36. It is
        // capped at 90 and by leaving 60 below for the roster, then floored at 0. At a height of
        // 400 this gives 90; at 150 it gives 0.
        int groupHeight = expanded
                ? Math.max(0, commandTop - groupTop - 25)
                : Math.max(0, Math.min(Math.max((screenHeight - 200) / 2, 36),
                Math.min(90, commandTop - groupTop - 60)));
        int groupBottom = groupTop + groupHeight;
        int groupButtonsTop = groupBottom + 2;
        int rosterHeaderY = groupButtonsTop + 20;
        // When expanded, listTop equals listBottom, so the roster list has zero height.
        int listTop = expanded ? listBottom : rosterHeaderY + 11;
        return new HeadquartersRightPanelLayout(groupTop, groupBottom, groupButtonsTop,
                rosterHeaderY, listTop, listBottom, commandTop);
    }
}
