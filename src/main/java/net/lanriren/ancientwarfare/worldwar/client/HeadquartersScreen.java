/*
 * Runs the client side of a headquarters menu: a top-down tactical map in the middle, a reserve
 * list on the left, and group and soldier lists on the right, from which the player sends move,
 * attack, return, recall, grouping and reserve-deployment requests through HeadquartersNetwork.
 * Every frame and every tick, sync() copies units, groups, reserves and request results from
 * HeadquartersClientState into local lists, then recomputes which buttons are active and what they
 * read. Map pixels and world coordinates convert through px/py and wx/wz, based on cx, cz, span
 * and the map square. Input is modal: mode, groupMode, formationPanel and renamePanel decide what
 * a click, drag or release does.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersDeployment;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersGroupsData;
import net.lanriren.ancientwarfare.worldwar.menu.HeadquartersMenu;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;

public final class HeadquartersScreen extends AbstractContainerScreen<HeadquartersMenu> {
	/**
	 * Draws onto the map square from drawMap and is cleared at teardown.
	 */
	private final HeadquartersShipRenderer shipRenderer = new HeadquartersShipRenderer();
	/**
	 * Stays false until HeadquartersClientState first reports a synced headquarters position;
	 * sync() then recentres the view once if the camera is far from it.
	 */
	private boolean worldFrameReady;
	/**
	 * Tells the first build of the screen from later rebuilds: m_7856_ starts the client state
	 * session only while this is false, and m_7861_ sets it back to false.
	 */
	private boolean clientSessionStarted;

	/**
	 * ROW and GROUP_ROW are row heights in pixels for the soldier list and the group list; MAX
	 * caps how many ids `selected` may hold.
	 */
	private static final int ROW = 24, GROUP_ROW = 18, MAX = 128;
	/**
	 * Ids of the selected soldiers, in insertion order. sync() prunes it to ids in `roster`, so it
	 * only ever holds own soldiers, and every path that adds to it checks MAX first.
	 */
	private final Set<UUID> selected = new LinkedHashSet<>();
	/**
	 * Codes of the held pan keys: added on key press, removed on release, cleared on every build
	 * and at teardown.
	 */
	private final Set<Integer> keys = new HashSet<>();
	private GroupMode groupMode = GroupMode.NONE;
	/**
	 * Copy of `selected` taken when add-to-group or remove-from-group is armed; the click on the
	 * target group sends this copy, not whatever is selected by then.
	 */
	private List<UUID> groupActionSelection = List.of();
	/**
	 * Group waiting for a second click on the dissolve button. It expires once tick reaches
	 * deleteConfirmUntil (set to tick + 60), or when another group becomes highlighted.
	 */
	private UUID deleteConfirmation;
	private int deleteConfirmUntil;
	private double groupScroll;
	/**
	 * When true, the group list takes the whole right column and the soldier and reserve-member
	 * lists are not drawn or hit-tested.
	 */
	private boolean groupExpanded;
	private Button expandGroups;
	/**
	 * True from sending a create-group request until a group result with action 1 arrives; while
	 * true the create button stays disabled.
	 */
	private boolean creatingGroup;
	/**
	 * Revision of the last group result handled, so each result is acted on once.
	 */
	private long groupResultRevision;
	/**
	 * Id of a newly created group, kept until that group appears in `groups`; it is then
	 * highlighted and scrolled into view.
	 */
	private UUID pendingCreatedGroup;
	private int commandTop;
	/**
	 * Row heights in pixels of the left reserve list and of the reserve-member list on the right.
	 */
	private static final int RESERVE_ROW = 29, RESERVE_MEMBER_ROW = 34;
	private List<HeadquartersClientState.Reserve> reserves = List.of();
	/**
	 * selectedReserve swaps the right soldier list for that reserve's members. pendingReserve
	 * holds the id returned by a successful recall until that reserve appears and can be selected.
	 */
	private UUID selectedReserve, pendingReserve;
	private double reserveScroll, reserveMemberScroll;
	private int reserveTop, reserveBottom, reserveButtonsTop;
	/**
	 * 0 when idle; 1 while a recall of the selection is pending, 2 for a group recall, 3 for a
	 * deployment. syncReserveResult resets it when a result with the same action number arrives.
	 * While it is nonzero, the recall, deploy and formation buttons are disabled.
	 */
	private int reserveActionPending;
	private long reserveResultRevision;
	private Button recallSelected, recallGroup, deployReserve, showActiveRoster;
	private boolean formationPanel;
	/**
	 * True between a press on the map and its release, both for reserve placement and for
	 * formation, bombing-strip and torpedo commands; cancelDeploymentDrag clears it together with
	 * its anchors.
	 */
	private boolean deploymentDrag;
	/**
	 * `formation` is used for field commands; `editingFormation` is the scratch copy the formation
	 * panel edits until it is applied.
	 */
	private HeadquartersFormation.Settings formation = HeadquartersFormation.DEFAULT, editingFormation = HeadquartersFormation.DEFAULT;
	private HeadquartersFormation.Settings reserveFormation = HeadquartersFormation.DEFAULT;
	/**
	 * Client-side formation edits per reserve id. They take precedence over the reserve's own
	 * formation and are only sent as part of a deploy request.
	 */
	private final Map<UUID,HeadquartersFormation.Settings> reserveFormationOverrides = new HashMap<>();
	/**
	 * formationReserveId is non-null while the formation panel edits a reserve. reserveDragId is
	 * the reserve selected when a placement drag began, and the release checks that it is still
	 * the same one.
	 */
	private UUID formationReserveId, reserveDragId;
	private BlockPos reserveDeployCenter;
	private UUID attackEntity;
	/**
	 * World point a command drag starts from: the clicked map point, or the position of the
	 * hostile unit that was clicked.
	 */
	private Vec3 commandAnchor;
	private String reserveDeployHint = "";
	/**
	 * Status-line text that replaces the live deployment status until tick reaches
	 * reserveDeployHintUntil; a rejected placement sets the deadline to tick + 80.
	 */
	private int reserveDeployHintUntil;
	/**
	 * Screen position of the press that started a deployment or command drag.
	 */
	private double deployX, deployY;
	private Button formationButton, shapeButton, spacingButton, columnsMinus, columnsPlus, formationApply, formationCancel;
	private Button renameButton, renameApply, renameCancel; private EditBox renameBox; private boolean renamePanel;
	private List<HeadquartersData.Unit> units = List.of(), roster = List.of();
	private List<HeadquartersGroupsData.Group> groups = List.of();
	private UUID selectedGroup;
	private Mode mode = Mode.NONE;
	/**
	 * cx and cz are the world coordinates of the map centre. scroll is the soldier-list pixel
	 * offset. press and pointer values are screen coordinates of the current gesture.
	 */
	private double cx, cz, scroll, pressX, pressY, pointerX, pointerY;
	/**
	 * span is the world width shown on the map. dirty is the tick of the last view change not yet
	 * requested, or -1. lastReq is the tick of the last request. reqId increments on each request.
	 */
	private int span = 256, tick, dirty = -1, lastReq, reqId, mapX, mapY, mapS, rightX, rightW, listTop, listBottom, leftW, groupTop, groupBottom, groupButtonsTop, rosterHeaderY;
	/**
	 * selecting marks a press on empty map; box turns true once the drag passes 4 pixels; add
	 * records whether m_96638_ was true at the press.
	 */
	private boolean selecting, box, add;
	private Button move, attack, stop, returnHome, createGroup, addGroup, removeGroup, deleteGroup;
	private BlockPos lastDest;
	/**
	 * Ticks left to show the last-destination cross; set to 100 after each command and counted
	 * down in the tick handler.
	 */
	private int destTicks;
	private boolean lastAttack;

	/**
	 * One dynamic texture holds the composed terrain; textureSize is its side in pixels and
	 * decides when it must be recreated.
	 */
	private DynamicTexture mapTexture; private ResourceLocation mapTextureId; private int textureSize;
	/**
	 * terrainRevision is the last terrain reply accepted; composedTerrainRevision is the revision
	 * last written into the texture.
	 */
	private long terrainRevision = -1L, composedTerrainRevision = -1L;
	/**
	 * NaN makes Double.compare differ from any real cx or cz, so the first updateTerrain always
	 * composes.
	 */
	private double composedCx = Double.NaN, composedCz = Double.NaN;
	private int composedSpan = -1;
	private final HeadquartersMapImages mapImages = new HeadquartersMapImages();

	/**
	 * Prefers the position synced through HeadquartersClientState and falls back to the menu's own
	 * headquarters position; many methods call it every frame.
	 */
	private Vec3 headquartersWorld() { Vec3 synced = HeadquartersClientState.headquartersWorld(); return synced != null ? synced : f_97732_.getHeadquartersWorldPosition(); }

	public HeadquartersScreen(HeadquartersMenu m, Inventory i, Component t) { super(m,i,t); f_97727_ = 0; f_97726_ = 0; }

	/**
	 * Runs on the first build and on each rebuild of the widgets. Widgets are recreated every
	 * time, so any state held only in a widget must be captured before super.m_7856_ discards the
	 * old ones.
	 */
	@Override protected void m_7856_() {
		// The rename text is read from the old box here and written into the new one after it is
		// created, so a rebuild in the middle of renaming keeps the typed name.
		boolean firstInit = !clientSessionStarted; String pendingRename = renamePanel && renameBox != null ? renameBox.m_94155_() : null;
		super.m_7856_(); KeyMapping.m_90847_(); keys.clear();
		if (firstInit) {
			// The first build opens the client state session for this container and centres the
			// view on the headquarters.
			HeadquartersClientState.begin(f_97732_.f_38840_); clientSessionStarted = true; cx = headquartersWorld().f_82479_; cz = headquartersWorld().f_82481_; worldFrameReady = false;
			// Clears the result trackers and pending flags so that none of the buttons they
			// disable start out disabled.
			groupResultRevision = 0L; reserveResultRevision = 0L; reserveActionPending = 0; pendingReserve = null; creatingGroup = false; pendingCreatedGroup = null;
		}
		// On a rebuild, layout() has just moved the map square, so screen coordinates captured by
		// an ongoing box select or drag no longer match and the gesture is dropped.
		layout(); if (!firstInit) { selecting = false; box = false; cancelDeploymentDrag(); }
		// Splits the inner width into four buttons with 3-pixel gaps. For w = 212, bw = (212 - 9)
		// / 4 = 50, and the last button takes the remainder, 212 - 159 = 53.
		int x = rightX + 6, w = rightW - 12, gap = 3, bw = (w - gap * 3) / 4;
		createGroup = m_142416_(Button.m_253074_(Component.m_237113_("\u65b0\u5efa"), b -> createSelectedGroup()).m_252987_(x,groupButtonsTop,bw,18)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u5c06\u5f53\u524d\u9009\u4e2d\u7684\u540c\u5175\u79cd\u58eb\u5175\u7ec4\u6210\u65b0\u7f16\u7ec4"))).m_253136_());
		addGroup = m_142416_(Button.m_253074_(Component.m_237113_("\u7f16\u5165"), b -> armGroup(GroupMode.ADD)).m_252987_(x + bw + gap,groupButtonsTop,bw,18)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u5148\u9009\u62e9\u58eb\u5175\uff0c\u518d\u70b9\u51fb\u6b64\u6309\u94ae\u5e76\u9009\u62e9\u76ee\u6807\u7f16\u7ec4"))).m_253136_());
		removeGroup = m_142416_(Button.m_253074_(Component.m_237113_("\u79fb\u51fa"), b -> armGroup(GroupMode.REMOVE)).m_252987_(x + (bw + gap) * 2,groupButtonsTop,bw,18)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u5148\u9009\u62e9\u58eb\u5175\uff0c\u518d\u70b9\u51fb\u6b64\u6309\u94ae\u5e76\u9009\u62e9\u8981\u79fb\u51fa\u7684\u7f16\u7ec4"))).m_253136_());
		deleteGroup = m_142416_(Button.m_253074_(Component.m_237113_("\u89e3\u6563"), b -> deleteSelectedGroup()).m_252987_(x + (bw + gap) * 3,groupButtonsTop,w - (bw + gap) * 3,18)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u89e3\u6563\u5f53\u524d\u9ad8\u4eae\u7f16\u7ec4\uff0c\u4fdd\u7559\u58eb\u5175\u548c\u73b0\u6709\u547d\u4ee4"))).m_253136_());
		// The rename and formation buttons share the header row at y 47; the second button takes
		// the remainder, so odd widths leave no gap.
		int headerButtonW = (w - gap) / 2;
		renameButton = m_142416_(Button.m_253074_(Component.m_237113_("\u6539\u540d"), b -> openRename()).m_252987_(x,47,headerButtonW,15)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u91cd\u547d\u540d\u5f53\u524d\u9ad8\u4eae\u7f16\u7ec4\uff0c\u56de\u8f66\u4fdd\u5b58"))).m_253136_());
		formationButton = m_142416_(Button.m_253074_(Component.m_237113_("\u961f\u5f62"), b -> openFormation()).m_252987_(x + headerButtonW + gap,47,w - headerButtonW - gap,15)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u8bbe\u7f6e\u6a2a\u961f\u3001\u7eb5\u961f\u3001\u65b9\u9635\u548c\u95f4\u8ddd"))).m_253136_());
		// Its label and tooltip depend on groupExpanded; toggleGroupPanel refreshes both, because
		// this build sets them only once.
		expandGroups = m_142416_(Button.m_253074_(Component.m_237113_(groupExpanded ? "\u2212" : "+"), b -> toggleGroupPanel())
				.m_252987_(rightX + rightW - 26, 30, 18, 15).m_257505_(Tooltip.m_257550_(Component.m_237113_(groupExpanded ? "\u8fd8\u539f\u7f16\u7ec4\u680f\uff0c\u663e\u793a\u9ebe\u4e0b\u58eb\u5175" : "\u5c06\u7f16\u7ec4\u680f\u5c55\u5f00\u5230\u6574\u4e2a\u53f3\u4fa7\uff0c\u65b9\u4fbf\u7ba1\u7406\u66f4\u591a\u7f16\u7ec4"))).m_253136_());
		// The command row uses the same four-way split as the group row, placed at commandTop.
		int cw = (w - gap * 3) / 4;
		move = m_142416_(Button.m_253074_(Component.m_237113_("\u79fb\u52a8"), b -> arm(Mode.MOVE)).m_252987_(x,commandTop,cw,20)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u70b9\u51fb\u5730\u56fe\u4e0b\u8fbe\u79fb\u52a8\u547d\u4ee4"))).m_253136_());
		attack = m_142416_(Button.m_253074_(Component.m_237113_("\u653b\u51fb"), b -> arm(Mode.ATTACK)).m_252987_(x + cw + gap,commandTop,cw,20)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u653b\u51fb\u524d\u8fdb\uff1a\u70b9\u51fb\u5730\u56fe\u6307\u5b9a\u76ee\u7684\u5730"))).m_253136_());
		// Stop acts at once without a map click, and clears any armed mode, drag or group action
		// so the next map click does not fire a stale command.
		stop = m_142416_(Button.m_253074_(Component.m_237113_("\u505c\u6b62"), b -> { HeadquartersNetwork.stop(f_97732_.f_38840_,List.copyOf(selected)); mode=Mode.NONE; cancelDeploymentDrag(); groupMode=GroupMode.NONE; }).m_252987_(x + (cw + gap) * 2,commandTop,cw,20)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u505c\u6b62\u6240\u9009\u58eb\u5175\u5f53\u524d\u547d\u4ee4"))).m_253136_());
		returnHome = m_142416_(Button.m_253074_(Component.m_237113_("\u8fd4\u822a"), b -> arm(Mode.RETURN)).m_252987_(x + (cw + gap) * 3,commandTop,cw,20)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u70b9\u51fb\u5730\u56fe\u9009\u62e9\u964d\u843d\u70b9\uff0c\u6240\u9009\u98de\u673a\u98de\u5f80\u8be5\u70b9\u964d\u843d"))).m_253136_());
		// The three reserve buttons stack under reserveButtonsTop at offsets 0, 22 and 44, each 18
		// pixels high.
		int lw = leftW - 12;
		deployReserve = m_142416_(Button.m_253074_(Component.m_237113_("\u90e8\u7f72\u5230\u5730\u56fe"), b -> armReserveDeployment()).m_252987_(14, reserveButtonsTop, lw, 18)
				.m_257505_(Tooltip.m_257550_(Component.m_237113_("\u53f8\u4ee4\u90e8\u5468\u56f4 128\u00d7128 \u5185\u90e8\u7f72\uff1b\u6309\u4f4f\u62d6\u52a8\u8c03\u6574\u671d\u5411\uff0c\u677e\u5f00\u786e\u8ba4\uff1b\u53f3\u952e\u53d6\u6d88"))).m_253136_());
		recallSelected = m_142416_(Button.m_253074_(Component.m_237113_("\u6536\u56de\u6240\u9009"), b -> recallSelection(false))
				.m_252987_(14, reserveButtonsTop + 22, lw, 18).m_257505_(Tooltip.m_257550_(Component.m_237113_("\u6536\u56de\u5f53\u524d\u9009\u4e2d\u7684\u5df1\u65b9\u58eb\u5175\uff0c\u4fdd\u5b58\u5230\u672c\u53f8\u4ee4\u90e8\u9884\u5907\u961f"))).m_253136_());
		recallGroup = m_142416_(Button.m_253074_(Component.m_237113_("\u6536\u56de\u7f16\u7ec4"), b -> recallSelection(true))
				.m_252987_(14, reserveButtonsTop + 44, lw, 18).m_257505_(Tooltip.m_257550_(Component.m_237113_("\u6536\u56de\u53f3\u4fa7\u9ad8\u4eae\u7f16\u7ec4\uff0c\u4fdd\u7559\u7f16\u7ec4\u540d\u79f0\u548c\u961f\u5f62"))).m_253136_());
		// This sits at the right end of the roster header; sync() only shows it when a reserve or
		// a group narrows the list.
		showActiveRoster = m_142416_(Button.m_253074_(Component.m_237113_("\u5168\u90e8"), b -> showActiveRoster())
				.m_252987_(rightX + rightW - 45, rosterHeaderY - 1, 37, 11).m_257505_(Tooltip.m_257550_(Component.m_237113_("\u8fd4\u56de\u5168\u90e8\u9ebe\u4e0b\u6218\u573a\u58eb\u5175\u5217\u8868"))).m_253136_());
		// Centres a 196 by 118 popup, but never left of mapX + 4 and never above y 42. For a 1000
		// by 600 screen this gives fx = max(mapX + 4, 402) and fy = 241.
		int fx = Math.max(mapX + 4, (f_96543_ - 196) / 2), fy = Math.max(42, (f_96544_ - 118) / 2);
		// These buttons only edit editingFormation; nothing is stored or sent until
		// formationApply.
		shapeButton = m_142416_(Button.m_253074_(Component.m_237113_(""), b -> { editingFormation = new HeadquartersFormation.Settings(editingFormation.shape().next(), editingFormation.columns(), editingFormation.spacing()); updateFormationButtons(); }).m_252987_(fx + 12, fy + 28, 80, 18).m_253136_());
		spacingButton = m_142416_(Button.m_253074_(Component.m_237113_(""), b -> { editingFormation = new HeadquartersFormation.Settings(editingFormation.shape(), editingFormation.columns(), editingFormation.spacing().next()); updateFormationButtons(); }).m_252987_(fx + 104, fy + 28, 80, 18).m_253136_());
		// Columns stay within 0 to 16; updateFormationButtons also disables the buttons at those
		// limits.
		columnsMinus = m_142416_(Button.m_253074_(Component.m_237113_("\u2212"), b -> { editingFormation = new HeadquartersFormation.Settings(editingFormation.shape(), Math.max(0, editingFormation.columns() - 1), editingFormation.spacing()); updateFormationButtons(); }).m_252987_(fx + 12, fy + 52, 25, 18).m_253136_());
		columnsPlus = m_142416_(Button.m_253074_(Component.m_237113_("\uff0b"), b -> { editingFormation = new HeadquartersFormation.Settings(editingFormation.shape(), Math.min(16, editingFormation.columns() + 1), editingFormation.spacing()); updateFormationButtons(); }).m_252987_(fx + 67, fy + 52, 25, 18).m_253136_());
		formationApply = m_142416_(Button.m_253074_(Component.m_237113_("\u5e94\u7528"), b -> applyFormation()).m_252987_(fx + 104, fy + 52, 38, 18).m_253136_());
		formationCancel = m_142416_(Button.m_253074_(Component.m_237113_("\u53d6\u6d88"), b -> closeFormation()).m_252987_(fx + 146, fy + 52, 38, 18).m_253136_());
		// The name box occupies the same spot as the shape button; the two popups share one box,
		// and opening either one closes the other. Input is limited to 32 characters.
		renameBox = m_142416_(new EditBox(f_96547_, fx + 12, fy + 28, 172, 18, Component.m_237113_("\u7f16\u7ec4\u540d\u79f0"))); renameBox.m_94199_(32);
		renameApply = m_142416_(Button.m_253074_(Component.m_237113_("\u786e\u5b9a"), b -> applyRename()).m_252987_(fx + 110, fy + 52, 36, 18).m_253136_());
		renameCancel = m_142416_(Button.m_253074_(Component.m_237113_("\u53d6\u6d88"), b -> closeRename()).m_252987_(fx + 150, fy + 52, 34, 18).m_253136_());
		// Restores the captured rename text and focus after a rebuild.
		setRenameVisible(renamePanel); if (pendingRename != null) { renameBox.m_94144_(pendingRename); renameBox.m_93692_(true); renameBox.m_94201_(); }
		setFormationWidgets(formationPanel); if (formationPanel) updateFormationButtons();
		// Only the first build drops cached terrain images and the composed-view markers; a
		// rebuild keeps them so the map does not go blank.
		if (firstInit) { mapImages.clear(); terrainRevision = -1L; composedTerrainRevision = -1L; composedCx = Double.NaN; composedCz = Double.NaN; composedSpan = -1; }
		// Refreshes local state first so the new buttons get correct enablement, then asks for the
		// current view and the reserve list.
		sync(); requestView(); HeadquartersNetwork.requestReserves(f_97732_.f_38840_);
	}

	/**
	 * Derives every panel rectangle from the screen size. For a 1000 by 600 screen: leftW =
	 * clamp(200, 74, 156) = 156, rightW = min(max(128, 300), 224) = 224, rightX = 768.
	 */
	private void layout() {
		leftW = Mth.m_14045_(f_96543_ / 5, 74, 156);
		rightW = Math.min(Math.max(128, f_96543_ * 3 / 10), 224); rightX = f_96543_ - rightW - 8;
		int ax = leftW + 20, aw = rightX - ax - 6, ah = f_96544_ - 74;
		// The map is the largest square that fits the free area, at least 32 pixels, centred in
		// it. With ax = 176, aw = 586 and ah = 526, mapS = 526.
		mapS = Math.max(32, Math.min(aw, ah)); mapX = ax + (aw - mapS) / 2; mapY = 38 + (ah - mapS) / 2;
		// The right column's vertical bands come from HeadquartersRightPanelLayout and depend on
		// whether the group list is expanded.
		HeadquartersRightPanelLayout panel = HeadquartersRightPanelLayout.calculate(f_96544_, groupExpanded);
		groupTop = panel.groupTop();
		commandTop = panel.commandTop();
		listBottom = panel.listBottom();
		groupBottom = panel.groupBottom();
		groupButtonsTop = panel.groupButtonsTop();
		rosterHeaderY = panel.rosterHeaderY();
		listTop = panel.listTop();
		// The reserve buttons start 88 pixels above the bottom; with three rows ending at +62,
		// they finish 26 pixels above it, inside the panel that ends at height - 22.
		reserveTop = 46; reserveButtonsTop = f_96544_ - 88; reserveBottom = reserveButtonsTop - 6;
	}

	/**
	 * Only vertical bands change, so only the y of the widgets that move is updated, and both
	 * scroll offsets are clamped against the new list heights.
	 */
	private void toggleGroupPanel() {
		groupExpanded = !groupExpanded; layout();
		for (Button button : List.of(createGroup, addGroup, removeGroup, deleteGroup)) button.m_253211_(groupButtonsTop);
		showActiveRoster.m_253211_(rosterHeaderY - 1); groupScroll = Mth.m_14008_(groupScroll, 0, maxGroupScroll()); scroll = Mth.m_14008_(scroll, 0, maxScroll());
		expandGroups.m_93666_(Component.m_237113_(groupExpanded ? "\u2212" : "+"));
		expandGroups.m_257544_(Tooltip.m_257550_(Component.m_237113_(groupExpanded ? "\u8fd8\u539f\u7f16\u7ec4\u680f\uff0c\u663e\u793a\u9ebe\u4e0b\u58eb\u5175" : "\u5c06\u7f16\u7ec4\u680f\u5c55\u5f00\u5230\u6574\u4e2a\u53f3\u4fa7\uff0c\u65b9\u4fbf\u7ba1\u7406\u66f4\u591a\u7f16\u7ec4")));
		sync();
	}

	/**
	 * Per-tick handler: advances `tick`, refreshes local state, pans the view while keys are held
	 * and throttles view requests.
	 */
	@Override protected void m_181908_() {
		super.m_181908_(); tick++; KeyMapping.m_90847_(); sync();
		// Each axis is +1, -1 or 0 from its pair of held keys; holding both keys of a pair cancels
		// out.
		double dx = (keys.contains(68)?1:0)-(keys.contains(65)?1:0); double dz = (keys.contains(83)?1:0)-(keys.contains(87)?1:0);
        // Panning moves span / 60 blocks per tick on each axis, so about 4.3 blocks at span 256.
        // It is blocked while the formation popup is open, and clamp keeps the view near the
        // headquarters.
        if (!formationPanel && (dx != 0 || dz != 0)) { double s = span/60.0; cx += dx*s; cz += dz*s; clamp(); dirty = tick; }
		// After a pan or zoom, the view is requested once 3 ticks have passed since the last
		// change, or 10 since the last request, whichever comes first. With nothing pending, it is
		// refreshed every 40 ticks.
		if (dirty >= 0 && (tick - dirty >= 3 || tick - lastReq >= 10)) requestView(); else if (dirty < 0 && tick - lastReq >= 40) requestView();
		if (destTicks > 0) destTicks--;
	}

	/**
	 * Pulls the latest state from HeadquartersClientState and re-derives everything that depends
	 * on it. It runs every frame and every tick, so it must stay cheap and free of side effects on
	 * the server.
	 */
	private void sync() {
		Vec3 worldHeadquarters = HeadquartersClientState.headquartersWorld();
		// Runs once, on the first synced headquarters position. If the camera is more than 2048
		// blocks away on either axis, which is outside what clamp allows, the view jumps there and
		// is requested again.
		if (!worldFrameReady && worldHeadquarters != null) { worldFrameReady = true; if (Math.abs(cx - worldHeadquarters.f_82479_) > 2048 || Math.abs(cz - worldHeadquarters.f_82481_) > 2048) { cx = worldHeadquarters.f_82479_; cz = worldHeadquarters.f_82481_; requestView(); } }
		units = HeadquartersClientState.units();
		groups = HeadquartersClientState.groups();
		reserves = HeadquartersClientState.reserves();
		// The roster holds only own soldiers, sorted by name and then id, so list order is stable
		// between updates.
		roster = units.stream().filter(u -> u.relation() == HeadquartersData.OWN && u.soldier()).sorted(Comparator.comparing(HeadquartersData.Unit::name).thenComparing(HeadquartersData.Unit::id)).toList();
		// Drops selections for soldiers that are gone or no longer own, so every later command
		// sends only current ids.
		selected.retainAll(roster.stream().map(HeadquartersData.Unit::id).collect(Collectors.toSet()));
		if (selectedGroup != null && !groups.stream().anyMatch(g->g.id().equals(selectedGroup))) selectedGroup = null;
		syncGroupResult(); syncReserveResult();
		// If the selected reserve vanished, for example after deploying, every state tied to it is
		// dropped too: reserve deploy mode, any drag and a reserve formation popup.
		if (selectedReserve != null && currentReserve() == null) { selectedReserve = null; if (mode == Mode.RESERVE_DEPLOY) mode = Mode.NONE; cancelDeploymentDrag(); if (formationReserveId != null) closeFormation(); }
		// Lists can shrink between syncs, so every scroll offset is clamped to its current
		// maximum.
		scroll = Mth.m_14008_(scroll, 0, maxScroll()); groupScroll = Mth.m_14008_(groupScroll, 0, maxGroupScroll()); reserveScroll = Mth.m_14008_(reserveScroll, 0, maxReserveScroll()); reserveMemberScroll = Mth.m_14008_(reserveMemberScroll, 0, maxReserveMemberScroll());
		// Nothing below may run before the buttons exist.
		if (move == null) return;
		if (deleteConfirmation != null && (tick >= deleteConfirmUntil || !deleteConfirmation.equals(selectedGroup))) deleteConfirmation = null;
		// Move, attack and stop need a selection; return needs at least one selected aircraft, as
		// isAircraft decides.
		attack.f_93623_ = stop.f_93623_ = move.f_93623_ = !selected.isEmpty(); boolean bombers = selectedBombers(); returnHome.f_93624_ = true; returnHome.f_93623_ = bombers;
		// Creating requires a valid mixed-type check, no pending create and fewer than MAX_GROUPS
		// groups. Adding also needs at least one group. Removing needs a selected soldier that is
		// already in some group.
		createGroup.f_93623_ = canCreateGroup() && !creatingGroup && groups.size() < HeadquartersGroupsData.MAX_GROUPS; addGroup.f_93623_ = canCreateGroup() && !groups.isEmpty(); removeGroup.f_93623_ = hasGroupedSelection(); deleteGroup.f_93623_ = selectedGroup != null;
		createGroup.m_93666_(Component.m_237113_(creatingGroup ? "\u7a0d\u5019" : "\u65b0\u5efa")); deleteGroup.m_93666_(Component.m_237113_(deleteConfirmation != null ? "\u786e\u8ba4" : "\u89e3\u6563"));
		addGroup.m_93666_(Component.m_237113_(groupMode == GroupMode.ADD ? "\u9009\u7ec4" : "\u7f16\u5165")); removeGroup.m_93666_(Component.m_237113_(groupMode == GroupMode.REMOVE ? "\u9009\u7ec4" : "\u79fb\u51fa"));
		// The formation popup edits either the selected reserve or the selection, so it needs one
		// of them and no pending reserve action.
		formationButton.f_93623_ = reserveActionPending == 0 && (currentReserve() != null || !selected.isEmpty());
		// The rename popup closes itself if its group stops being highlighted, for example when
		// another client dissolves it.
		if (renameButton != null) renameButton.f_93623_ = selectedGroup != null && !renamePanel; if (renamePanel && selectedGroup == null) closeRename();
		recallSelected.f_93623_ = reserveActionPending == 0 && !selected.isEmpty(); recallGroup.f_93623_ = reserveActionPending == 0 && selectedGroup != null;
		deployReserve.f_93623_ = reserveActionPending == 0 && currentReserve() != null; deployReserve.m_93666_(Component.m_237113_(reserveActionPending==3 ? "\u90e8\u7f72\u4e2d\u2026" : mode==Mode.RESERVE_DEPLOY ? "\u53d6\u6d88\u90e8\u7f72" : "\u90e8\u7f72\u5230\u5730\u56fe")); returnHome.m_93666_(Component.m_237113_(mode==Mode.RETURN ? "\u9009\u70b9" : "\u8fd4\u822a"));
		recallSelected.m_93666_(Component.m_237113_(reserveActionPending==1 ? "\u6536\u56de\u4e2d\u2026" : "\u6536\u56de\u6240\u9009")); recallGroup.m_93666_(Component.m_237113_(reserveActionPending==2 ? "\u6536\u56de\u4e2d\u2026" : "\u6536\u56de\u7f16\u7ec4"));
		// The show-all button is hidden while the group list is expanded, because the roster
		// header is not drawn then.
		showActiveRoster.f_93624_ = !groupExpanded && (currentReserve() != null || selectedGroup != null); showActiveRoster.m_93666_(Component.m_237113_(currentReserve() != null ? "\u6218\u573a" : "\u5168\u90e8"));
	}

	/**
	 * Keeps the view inside the 4096-block square centred on the headquarters. At span 256, a =
	 * 1920, so cx stays within 1920 blocks of the headquarters and the view edge reaches at most
	 * 2048.
	 */
	private void clamp() { double x = headquartersWorld().f_82479_, z = headquartersWorld().f_82481_, a = 2048 - span / 2.0; cx = Mth.m_14008_(cx, x - a, x + a); cz = Mth.m_14008_(cz, z - a, z + a); }
	/**
	 * Registers reqId with the client state before sending, so updateTerrain can tell this reply
	 * from replies to older views.
	 */
	private void requestView() { reqId++; HeadquartersClientState.expectTerrain(f_97732_.f_38840_, reqId); HeadquartersNetwork.requestView(f_97732_.f_38840_, reqId, cx, cz, span); lastReq = tick; dirty = -1; }

	/**
	 * Draws nothing; everything, background included, is drawn in m_88315_.
	 */
	@Override protected void m_7286_(GuiGraphics g, float p, int x, int y) {}

	/**
	 * Per-frame drawing. It syncs and updates the terrain texture first, so panels, map and
	 * tooltips all read the same state.
	 */
	@Override public void m_88315_(GuiGraphics g,int mx,int my,float pt){
		sync(); updateTerrain(); g.m_280509_(0,0,f_96543_,f_96544_,-217049315);
		g.m_280509_(8,26,8+leftW,f_96544_-22,-266327502); g.m_280509_(rightX,26,f_96543_-8,f_96544_-22,-266327502);
		// Widgets are drawn after the popup backgrounds so the popup's buttons appear on top of
		// them.
		g.m_280653_(f_96547_,f_96539_,f_96543_/2,9,16777215); drawLeft(g); drawMap(g,mx,my); drawRoster(g,mx,my); if (formationPanel) drawFormationPanel(g); if (renamePanel) drawRenamePanel(g); for (Renderable r : f_169369_) r.m_88315_(g,mx,my,pt);
		// The status line shows the first that applies: formation popup, group add or remove,
		// reserve deployment, move, attack variant, then the server feedback text.
		String s = formationPanel ? (formationReserveId != null ? "\u9884\u5907\u961f\u961f\u5f62\uff1a\u90e8\u7f72\u65f6\u5e94\u7528\uff1b\u81ea\u7531\u884c\u52a8\u6309\u65b9\u9635\u6446\u653e" : "\u961f\u5f62\u8bbe\u7f6e\uff1a\u5b8c\u6574\u9009\u4e2d\u7f16\u7ec4\u65f6\u4f1a\u4fdd\u5b58\u4e3a\u9ed8\u8ba4") : groupMode == GroupMode.ADD ? "\u7f16\u5165\uff1a\u70b9\u51fb\u53f3\u4fa7\u76ee\u6807\u7f16\u7ec4\uff08\u53f3\u952e\u53d6\u6d88\uff09" : groupMode == GroupMode.REMOVE ? "\u79fb\u51fa\uff1a\u70b9\u51fb\u53f3\u4fa7\u76ee\u6807\u7f16\u7ec4\uff08\u53f3\u952e\u53d6\u6d88\uff09" : mode == Mode.RESERVE_DEPLOY ? reserveDeploymentStatus(mx,my) : mode == Mode.MOVE ? "\u79fb\u52a8\u90e8\u7f72\uff1a\u70b9\u51fb\u6216\u62d6\u52a8\u5730\u56fe\u6307\u5b9a\u4f4d\u7f6e\u4e0e\u671d\u5411" : mode == Mode.ATTACK ? (selectedHeavyBombers() ? "\u5927\u578b\u673a\u653b\u51fb\uff1a\u6309\u4f4f A \u8d77\u70b9\u62d6\u5230 B \u7ec8\u70b9\uff0c\u6cbf\u8f70\u70b8\u5e26\u6301\u7eed\u6295\u5f39" : selectedTorpedoes() ? "\u9c7c\u96f7\u653b\u51fb\uff1a\u70b9\u51fb\u6c34\u9762\u6295\u96f7\u70b9\uff0c\u62d6\u52a8\u6307\u5b9a\u9c7c\u96f7\u65b9\u5411" : "\u653b\u51fb\u90e8\u7f72\uff1a\u70b9\u51fb\u6216\u62d6\u52a8\u5730\u56fe\u6307\u5b9a\u4f4d\u7f6e\u4e0e\u671d\u5411") : HeadquartersClientState.feedback();
		g.m_280056_(f_96547_,f_96547_.m_92834_(s,f_96543_-20),10,f_96544_-13,-4666412,false);
		// No tooltips while the formation popup is open, so they do not cover its buttons.
		if (formationPanel) return;
		HeadquartersClientState.ReserveMember reserveMember = reserveMemberAt(mx,my);
		// Reserve-member tooltip; the extra line differs by vehicle type, showing bomb or belt
		// counts for the bomber, heavy bomber and fighter types and the torpedo count for the
		// torpedo aircraft.
		if (reserveMember != null) { List<Component> info=new ArrayList<>(); info.add(Component.m_237113_(reserveMember.name())); info.add(Component.m_237113_(reserveMember.type())); info.add(Component.m_237113_("\u8f7d\u5177\uff1a"+reserveMember.vehicle())); info.add(Component.m_237113_("\u58eb\u5175\u751f\u547d\uff1a"+Mth.m_14167_(reserveMember.health())+" / "+Mth.m_14167_(reserveMember.maxHealth()))); if(!reserveMember.vehicleType().isBlank()) info.add(Component.m_237113_("\u8f7d\u5177\u751f\u547d\uff1a"+Mth.m_14167_(reserveMember.vehicleHealth()))); if(reserveMember.vehicleType().equals("aw_addon:bomber")||reserveMember.vehicleType().equals("aw_addon:heavy_bomber")) info.add(Component.m_237113_("\u822a\u7a7a\u70b8\u5f39\uff1a"+reserveMember.bombCount()+" \u679a \u00b7 \u5730\u9762\u5f85\u547d\u90e8\u7f72")); if(reserveMember.vehicleType().equals("aw_addon:fighter")) info.add(Component.m_237113_("\u673a\u67aa\u5f39\u94fe\uff1a"+reserveMember.bombCount()+" \u6761 \u00b7 \u5730\u9762\u5f85\u547d\u90e8\u7f72")); if(reserveMember.vehicleType().equals("aw_addon:torpedo_aircraft")) info.add(Component.m_237113_("\u9c7c\u96f7\uff1a"+reserveMember.torpedoCount()+" \u679a \u00b7 \u5730\u9762\u5f85\u547d\u90e8\u7f72")); g.m_280677_(f_96547_,info,Optional.empty(),mx,my); return; }
		HeadquartersClientState.Reserve reserveHover = reserveAt(mx,my);
		// The formation line prefers the local override, matching what a deployment would use.
		if (reserveHover != null) { g.m_280677_(f_96547_,List.of(Component.m_237113_(reserveHover.name()),Component.m_237113_(reserveHover.type()+" \u00b7 "+reserveHover.size()+"\u4eba"),Component.m_237113_("\u961f\u5f62\uff1a"+reserveFormationOverrides.getOrDefault(reserveHover.id(),reserveHover.formation()).description()),Component.m_237113_("\u9009\u4e2d\u540e\u53ef\u8c03\u6574\u961f\u5f62\uff0c\u5728\u53f8\u4ee4\u90e8\u5468\u56f4 128\u00d7128 \u5185\u90e8\u7f72")),Optional.empty(),mx,my); return; }
		// During reserve placement, tooltips over the map would hide the placement preview, so
		// none are drawn.
		if (mode == Mode.RESERVE_DEPLOY && (inside(mx,my) || deploymentDrag)) return;
		// Unit tooltip, from the soldier list or from the nearest map marker, skipped while a box
		// select is in progress.
		HeadquartersData.Unit h=hover(mx,my); if(h!=null && !selecting){ List<Component>l=new ArrayList<>(); l.add(Component.m_237113_(h.name())); l.add(Component.m_237113_(h.role()+" \u00b7 "+(h.vehicle().isBlank()?"\u6b65\u884c":"\u8f7d\u5177\uff1a"+h.vehicle()))); l.add(Component.m_237113_("\u72b6\u6001\uff1a"+order(h.order()))); l.add(Component.m_237113_("\u751f\u547d\uff1a"+Mth.m_14167_(h.health())+" / "+Mth.m_14167_(h.maxHealth()))); g.m_280677_(f_96547_,l,Optional.empty(),mx,my); return; }
		HeadquartersGroupsData.Group group=groupAt(mx,my);
		// The group's type is the role of its first loaded member; a fixed text is shown if no
		// member is in the roster yet.
		if(group!=null){ String type=roster.stream().filter(u->group.members().contains(u.id())).map(HeadquartersData.Unit::role).findFirst().orElse("\u6210\u5458\u6682\u672a\u52a0\u8f7d"); String hint=groupMode==GroupMode.ADD?"\u70b9\u51fb\uff1a\u5c06\u6240\u9009\u58eb\u5175\u7f16\u5165\u6b64\u7ec4":groupMode==GroupMode.REMOVE?"\u70b9\u51fb\uff1a\u5c06\u6240\u9009\u58eb\u5175\u79fb\u51fa\u6b64\u7ec4":"\u70b9\u51fb\uff1a\u9009\u4e2d\u5168\u7ec4\u58eb\u5175"; g.m_280677_(f_96547_,List.of(Component.m_237113_(group.name()),Component.m_237113_(type+" \u00b7 "+group.members().size()+"\u4eba"),Component.m_237113_(hint)),Optional.empty(),mx,my); }
		else renderActionTooltip(g,mx,my);
	}

	/**
	 * Explains what a hovered button would do or why it is disabled; the first matching button in
	 * this chain wins.
	 */
	private void renderActionTooltip(GuiGraphics g, int x, int y) {
		String message=null;
		if(createGroup.m_5953_(x,y)) message=creatingGroup?"\u6b63\u5728\u521b\u5efa\u7f16\u7ec4\u2026":groups.size()>=HeadquartersGroupsData.MAX_GROUPS?"\u5df2\u8fbe\u523064\u4e2a\u7f16\u7ec4\u4e0a\u9650":selected.isEmpty()?"\u5148\u9009\u62e9\u540c\u4e00\u5175\u79cd\u7684\u58eb\u5175":!canCreateGroup()?"\u4e0d\u540c\u5175\u79cd\u5fc5\u987b\u5206\u522b\u7f16\u7ec4":"\u5c06\u6240\u9009\u58eb\u5175\u76f4\u63a5\u7ec4\u6210\u65b0\u7f16\u7ec4";
		else if(addGroup.m_5953_(x,y)) message=selected.isEmpty()?"\u5148\u9009\u62e9\u8981\u7f16\u5165\u7684\u58eb\u5175":!canCreateGroup()?"\u4e0d\u540c\u5175\u79cd\u5fc5\u987b\u5206\u522b\u7f16\u7ec4":"\u5148\u9009\u58eb\u5175 \u2192 \u7f16\u5165 \u2192 \u70b9\u51fb\u76ee\u6807\u7f16\u7ec4";
		else if(removeGroup.m_5953_(x,y)) message=!hasGroupedSelection()?"\u6240\u9009\u58eb\u5175\u5c1a\u672a\u52a0\u5165\u4efb\u4f55\u7f16\u7ec4":"\u5148\u9009\u58eb\u5175 \u2192 \u79fb\u51fa \u2192 \u70b9\u51fb\u539f\u7f16\u7ec4";
		else if(deleteGroup.m_5953_(x,y)) message=selectedGroup==null?"\u5148\u70b9\u51fb\u4e00\u4e2a\u7f16\u7ec4":deleteConfirmation!=null?"\u518d\u6b21\u70b9\u51fb\u786e\u8ba4\u89e3\u6563\uff1b3\u79d2\u540e\u81ea\u52a8\u53d6\u6d88":"\u89e3\u6563\u5f53\u524d\u9ad8\u4eae\u7f16\u7ec4\uff0c\u4fdd\u7559\u58eb\u5175";
		else if(move.m_5953_(x,y)) message="\u79fb\u52a8\uff1a\u70b9\u51fb\u5730\u56fe\u6307\u5b9a\u76ee\u7684\u5730";
		else if(attack.m_5953_(x,y)) message=selectedTorpedoes()?"\u9c7c\u96f7\u653b\u51fb\uff1a\u70b9\u51fb\u6c34\u9762\u6295\u96f7\u70b9\uff0c\u62d6\u52a8\u6307\u5b9a\u9c7c\u96f7\u65b9\u5411":"\u653b\u51fb\u524d\u8fdb\uff1a\u70b9\u51fb\u5730\u56fe\u6307\u5b9a\u76ee\u7684\u5730";
		else if(stop.m_5953_(x,y)) message="\u505c\u6b62\u6240\u9009\u58eb\u5175\u5f53\u524d\u547d\u4ee4";
		else if(returnHome!=null&&returnHome.f_93624_&&returnHome.m_5953_(x,y)) message="\u8ba9\u9009\u4e2d\u7684\u98de\u673a\u8fd4\u56de\u8bb0\u5f55\u7684\u8d77\u98de\u5730\u70b9";
		else if(deployReserve!=null&&deployReserve.m_5953_(x,y)) message=reserveActionPending!=0?"\u6b63\u5728\u7b49\u5f85\u670d\u52a1\u5668\u5904\u7406":currentReserve()==null?"\u5148\u5728\u5de6\u4fa7\u9009\u62e9\u9884\u5907\u961f":mode==Mode.RESERVE_DEPLOY?"\u62d6\u52a8\u8c03\u6574\u671d\u5411\uff0c\u677e\u5f00\u90e8\u7f72\uff1b\u53f3\u952e\u6216 Esc \u53d6\u6d88":"\u8fdb\u5165\u53f8\u4ee4\u90e8 128\u00d7128 \u90e8\u7f72\u533a\uff1b\u53ef\u5148\u7528\u53f3\u4fa7\u300c\u961f\u5f62\u300d\u8c03\u6574\u6392\u5217";
		else if(recallSelected!=null&&recallSelected.m_5953_(x,y)) message=selected.isEmpty()?"\u5148\u5728\u53f3\u4fa7\u9009\u62e9\u5df1\u65b9\u58eb\u5175":"\u6536\u56de\u58eb\u5175\u53ca\u8f7d\u5177\uff1b\u98de\u673a\u5fc5\u987b\u5df2\u843d\u5730\u5e76\u505c\u7a33";
		else if(recallGroup!=null&&recallGroup.m_5953_(x,y)) message=selectedGroup==null?"\u5148\u70b9\u51fb\u53f3\u4fa7\u7f16\u7ec4":"\u6536\u56de\u7f16\u7ec4\u5e76\u4fdd\u5b58\u961f\u5f62\uff1b\u98de\u673a\u5fc5\u987b\u5df2\u843d\u5730\u5e76\u505c\u7a33";
		else if(formationButton!=null&&formationButton.m_5953_(x,y)) message=currentReserve()!=null?"\u8c03\u6574\u6240\u9009\u9884\u5907\u961f\u7684\u90e8\u7f72\u961f\u5f62":"\u8bbe\u7f6e\u6240\u9009\u6218\u573a\u58eb\u5175\u7684\u961f\u5f62";
		else if(expandGroups!=null&&expandGroups.m_5953_(x,y)) message=groupExpanded?"\u8fd8\u539f\u7f16\u7ec4\u680f\uff0c\u91cd\u65b0\u663e\u793a\u9ebe\u4e0b\u58eb\u5175":"\u5c55\u5f00\u7f16\u7ec4\u680f\uff0c\u5360\u7528\u6574\u4e2a\u53f3\u4fa7\u5217\u8868\u533a\u57df";
		else if(showActiveRoster!=null&&showActiveRoster.f_93624_&&showActiveRoster.m_5953_(x,y)) message="\u8fd4\u56de\u5168\u90e8\u9ebe\u4e0b\u6218\u573a\u58eb\u5175\u5217\u8868";
		// Only one tooltip line is drawn, at the cursor.
		if(message!=null) g.m_280557_(f_96547_,Component.m_237113_(message),x,y);
	}

    /**
     * Draws the reserve list with scrolling and its scroll bar.
     */
    private void drawLeft(GuiGraphics g){
        smallText(g,"\u9884\u5907\u961f \u00b7 "+reserves.size(),13,34,leftW-10,-1);
        g.m_280588_(10,reserveTop,10+leftW-4,reserveBottom);
        // A row's top is reserveTop + i * 29 - reserveScroll; rows lying wholly above or below the
        // band are skipped.
        for(int i=0;i<reserves.size();i++){ HeadquartersClientState.Reserve r=reserves.get(i); int y=reserveTop+i*RESERVE_ROW-(int)reserveScroll; if(y+RESERVE_ROW<=reserveTop||y>=reserveBottom)continue; boolean on=r.id().equals(selectedReserve); g.m_280509_(10,y,10+leftW-8,y+RESERVE_ROW-2,on?-12755094:-14405318); smallText(g,r.name(),14,y+3,leftW-14,-1); smallText(g,r.type()+" \u00b7 "+r.members().size()+"\u4eba",14,y+14,leftW-14,-2372455); }
        if(reserves.isEmpty()) smallText(g,"\u6682\u65e0\u9884\u5907\u961f",14,reserveTop+6,leftW-14,-7363409);
        g.m_280618_(); drawLeftScrollBar(g);
    }

	/**
	 * Turns terrain replies into the map texture. Terrain is accepted only for the latest request,
	 * and the texture is recomposed only when the view or the accepted revision changed.
	 */
	private void updateTerrain(){
        HeadquartersClientState.Terrain t=HeadquartersClientState.terrain();
        // Replies to older requests are ignored, so a late answer cannot overwrite a newer view.
        if(t != null && t.requestId() == reqId && t.revision() != terrainRevision){
            mapImages.accept(t.size(), t.centerX(), t.centerZ(), t.span(), t.colors());
            terrainRevision = t.revision();
        }
        // Until any terrain has arrived, there is nothing to compose.
        if(t == null && mapImages.snapshotCount() == 0) return;
        boolean viewportChanged = Double.compare(composedCx, cx) != 0 || Double.compare(composedCz, cz) != 0 || composedSpan != span;
        if(!viewportChanged && composedTerrainRevision == terrainRevision) return;
        // The texture size follows the latest reply, else the current texture, else the default
        // size.
        int imageSize = t != null ? t.size() : textureSize > 0 ? textureSize : HeadquartersMapImages.DEFAULT_SIZE;
        // A new size needs a new texture; the old one is released first so the texture manager
        // does not keep it.
        if(mapTexture==null || textureSize != imageSize){
            if(mapTextureId!=null) f_96541_.m_91097_().m_118513_(mapTextureId);
            textureSize = imageSize;
            mapTexture=new DynamicTexture(textureSize,textureSize,false);
            mapTextureId=f_96541_.m_91097_().m_118490_("headquarters_map",mapTexture);
        }
        NativeImage n=mapTexture.m_117991_();
        int[] composed = mapImages.compose(textureSize, cx, cz, span);
        // ARGB to ABGR: swap the red and blue channels
        for(int z=0;z<textureSize;z++)for(int x=0;x<textureSize;x++){
            int a = composed[z * textureSize + x];
            // For example, 0xFF112233 becomes 0xFF332211: alpha and green stay in place while the
            // low and high colour bytes trade places.
            int abgr = (a & 0xFF00FF00) | ((a >>> 16) & 0xFF) | ((a & 0xFF) << 16);
            n.m_84988_(x,z,abgr);
        }
        // Records what was composed so the next frame can skip work when nothing changed.
        mapTexture.m_117985_(); composedTerrainRevision=terrainRevision; composedCx=cx; composedCz=cz; composedSpan=span;
	}

	/**
	 * The thumb is area squared over content, at least 8 pixels. For area 100 and content 400 it
	 * is 25 pixels, and its top moves through the remaining 75 pixels as reserveScroll goes from 0
	 * to 300.
	 */
	private void drawLeftScrollBar(GuiGraphics g){ int area=reserveBottom-reserveTop,content=reserves.size()*RESERVE_ROW; if(content<=area)return; int thumb=Math.max(8,area*area/content),y=reserveTop+(int)((area-thumb)*reserveScroll/(content-area)); g.m_280509_(10+leftW-6,reserveTop,10+leftW-4,reserveBottom,-15392471); g.m_280509_(10+leftW-6,y,10+leftW-4,y+thumb,-9860715); }

	/**
	 * Draws the map: frame, terrain, ships, grid, routes, unit markers, the headquarters square,
	 * the last destination, the command preview and the selection box.
	 */
	private void drawMap(GuiGraphics g,int mx,int my){
        smallText(g,"\u6218\u672f\u5730\u56fe \u00b7 "+span+" \u00d7 "+span,mapX,28,Math.max(0,rightX-mapX-6),-5521976);
        g.m_280509_(mapX-1,mapY-1,mapX+mapS+1,mapY+mapS+1,-10127486); g.m_280509_(mapX,mapY,mapX+mapS,mapY+mapS,-15196119); g.m_280588_(mapX,mapY,mapX+mapS,mapY+mapS);
        if(mapTextureId!=null)g.m_280411_(mapTextureId,mapX,mapY,mapS,mapS,0.0F,0.0F,textureSize,textureSize,textureSize,textureSize);
        // Grid spacing grows with zoom: 16 blocks up to span 128, 64 up to 512, 256 up to 2048,
        // then 512. At span 256 this gives lines every 64 blocks.
        shipRenderer.draw(g,mapX,mapY,mapS,cx,cz,span); int gs=span<=128?16:span<=512?64:span<=2048?256:512;
        // The first line is the smallest multiple of gs at or past the view's left edge, so lines
        // stay fixed to world coordinates as the view pans.
        for(double x=Math.ceil((cx-span/2)/gs)*gs;x<cx+span/2;x+=gs)g.m_280315_((int)px(x),mapY,mapY+mapS,574313056);
        for(double z=Math.ceil((cz-span/2)/gs)*gs;z<cz+span/2;z+=gs)g.m_280656_(mapX,mapX+mapS,(int)py(z),574313056);
		drawAircraftRoutes(g);
		for(HeadquartersData.Unit u:units)marker(g,u,selected.contains(u.id()));
        // The destination cross is drawn only while destTicks is positive; its horizontal bar uses
        // the attack colour after an attack command.
        Vec3 h=headquartersWorld(); int hx=(int)px(h.f_82479_),hy=(int)py(h.f_82481_); g.m_280509_(hx-3,hy-3,hx+4,hy+4,-11150362); if(lastDest!=null&&destTicks>0){ int x=(int)px(lastDest.m_123341_()+0.5),y=(int)py(lastDest.m_123343_()+0.5); g.m_280656_(x-5,x+5,y,lastAttack?-30104:-9252380);g.m_280315_(x,y-5,y+5,-9252380);} drawFormationPreview(g,mx,my); if(selecting&&box){ int x1=(int)Math.min(pressX,pointerX), y1=(int)Math.min(pressY,pointerY), x2=(int)Math.max(pressX,pointerX), y2=(int)Math.max(pressY,pointerY); g.m_280509_(x1,y1,x2,y2,812175082); g.m_280656_(x1,x2,y1,-9252380);g.m_280656_(x1,x2,y2,-9252380);g.m_280315_(x1,y1,y2,-9252380);g.m_280315_(x2,y1,y2,-9252380);} g.m_280618_(); g.m_280056_(f_96547_,"\u5317 \u2191",mapX+4,mapY+4,16777215,true);
	}

	/**
	 * Skips units more than 5 pixels outside the map square. The colour depends on OWN, HOSTILE or
	 * any other relation, and selected units get a square outline 5 pixels out.
	 */
	private void marker(GuiGraphics g,HeadquartersData.Unit u,boolean sel){ double x=px(u.x()),y=py(u.z()); if(x<mapX-5||y<mapY-5||x>mapX+mapS+5||y>mapY+mapS+5)return; int c=u.relation()==HeadquartersData.OWN?-657158:u.relation()==HeadquartersData.HOSTILE?-39579:-10662; g.m_280509_((int)x-3,(int)y-3,(int)x+3,(int)y+3,-15722209); g.m_280509_((int)x-2,(int)y-2,(int)x+2,(int)y+2,c); if(sel){g.m_280656_((int)x-5,(int)x+5,(int)y-5,-9252380);g.m_280656_((int)x-5,(int)x+5,(int)y+5,-9252380);g.m_280315_((int)x-5,(int)y-5,(int)y+5,-9252380);g.m_280315_((int)x+5,(int)y-5,(int)y+5,-9252380);} }

	/**
	 * Draws the group list; then, unless the group list is expanded, either the selected reserve's
	 * members or the soldier list.
	 */
	private void drawRoster(GuiGraphics g,int mx,int my){
        smallText(g,"\u6218\u6597\u7f16\u7ec4 \u00b7 "+groups.size(),rightX+6,34,Math.max(0,expandGroups.m_252754_()-rightX-9),-1);
        g.m_280588_(rightX+4,groupTop,rightX+rightW-4,groupBottom);
        if(groups.isEmpty()) smallText(g,"\u9009\u4e2d\u540c\u5175\u79cd\u58eb\u5175\u540e\u65b0\u5efa",rightX+9,groupTop+6,rightW-20,-7363409);
        // The formation-and-size label is measured first and drawn right-aligned; the name gets
        // the remaining width, so long names are cut before they reach the label.
        for(int i=0;i<groups.size();i++){ HeadquartersGroupsData.Group q=groups.get(i); int y=groupTop+i*GROUP_ROW-(int)groupScroll; if(y+GROUP_ROW<=groupTop||y>=groupBottom)continue; boolean on=q.id().equals(selectedGroup); g.m_280509_(rightX+4,y,rightX+rightW-8,y+GROUP_ROW-2,on?-12755094:-14405318); String n=q.formation().label()+" \u00b7 "+q.members().size()+"\u4eba"; int nw=smallWidth(n); smallText(g,q.name(),rightX+9,y+4,rightW-27-nw,-1); smallText(g,n,rightX+rightW-13-nw,y+4,nw,-4927529); }
        g.m_280618_(); drawScrollBar(g,groupTop,groupBottom,groups.size()*GROUP_ROW,groupScroll);
        if(groupExpanded) return;
        // A selected reserve replaces the soldier list entirely.
        if(currentReserve()!=null){ drawReserveMembers(g,currentReserve()); return; }
        List<HeadquartersData.Unit> shown=visibleRoster();
        smallText(g,(selectedGroup==null?"\u9ebe\u4e0b\u58eb\u5175 ":"\u7f16\u7ec4\u58eb\u5175 ")+shown.size(),rightX+6,rosterHeaderY,rightW/2,-4601390);
        // The selection count shares the header's right end with the show-all button, so it is
        // drawn only while that button is hidden.
        if(!showActiveRoster.f_93624_){ String selection="\u5df2\u9009 "+selected.size(); int selectionRight=rightX+rightW-8; smallText(g,selection,selectionRight-smallWidth(selection),rosterHeaderY,rightW/2,-9252380); }
        g.m_280588_(rightX+4,listTop,rightX+rightW-4,listBottom);
        // The health bar is health over max health, clamped to 0 to 1, or empty when max health is
        // 0. For 15 of 20 and barW 200, the bar is 150 pixels.
        for(int i=0;i<shown.size();i++){ HeadquartersData.Unit u=shown.get(i); int y=listTop+i*ROW-(int)scroll; if(y+ROW<=listTop||y>=listBottom)continue; boolean s=selected.contains(u.id()); g.m_280509_(rightX+4,y,rightX+rightW-8,y+ROW-2,s?-13283750:-14405318); String status=order(u.order()); int statusW=Math.min(smallWidth(status),rightW/2); smallText(g,u.name(),rightX+9,y+2,rightW-26-statusW,-1); smallText(g,status,rightX+rightW-13-statusW,y+2,statusW,-5584686); String v=(u.vehicle().isBlank()||u.vehicle().equals("\u6b65\u884c"))?"\u6b65\u884c":"\u8f7d\u5177 \u00b7 "+u.vehicle(); smallText(g,v,rightX+9,y+11,rightW-23,-2372455); int barX=rightX+9,barW=rightW-23; g.m_280509_(barX,y+20,barX+barW,y+21,-15260887); float health=u.maxHealth()>0.0F?Mth.m_14036_(u.health()/u.maxHealth(),0.0F,1.0F):0.0F; g.m_280509_(barX,y+20,barX+(int)(barW*health),y+21,-9130362); }
        if(shown.isEmpty()) smallText(g,selectedGroup==null?"\u6682\u65e0\u53ef\u6307\u6325\u7684\u58eb\u5175":"\u8be5\u7f16\u7ec4\u6210\u5458\u6682\u672a\u52a0\u8f7d",rightX+9,listTop+6,rightW-20,-7363409); g.m_280618_(); drawScrollBar(g,listTop,listBottom,shown.size()*ROW,scroll);
	}

	/**
	 * Same row scheme as the soldier list but 34 pixels high, with an extra detail line: airframe
	 * health plus bombs, belts or torpedoes for the aircraft types, otherwise the member type.
	 */
	private void drawReserveMembers(GuiGraphics g,HeadquartersClientState.Reserve reserve){ smallText(g,"\u9884\u5907 \u00b7 "+reserve.name()+" \u00b7 "+reserve.size()+"\u4eba",rightX+6,rosterHeaderY,rightW-53,-2372455); g.m_280588_(rightX+4,listTop,rightX+rightW-4,listBottom); for(int i=0;i<reserve.members().size();i++){ HeadquartersClientState.ReserveMember member=reserve.members().get(i); int y=listTop+i*RESERVE_MEMBER_ROW-(int)reserveMemberScroll; if(y+RESERVE_MEMBER_ROW<=listTop||y>=listBottom)continue; g.m_280509_(rightX+4,y,rightX+rightW-8,y+RESERVE_MEMBER_ROW-2,-14405318); String hp=Mth.m_14167_(member.health())+" / "+Mth.m_14167_(member.maxHealth()); int hw=smallWidth(hp); smallText(g,member.name(),rightX+9,y+2,rightW-28-hw,-1); smallText(g,hp,rightX+rightW-13-hw,y+2,hw,-4601390); String detail=(member.vehicleType().equals("aw_addon:bomber")||member.vehicleType().equals("aw_addon:heavy_bomber"))?("\u673a\u4f53 "+Mth.m_14167_(member.vehicleHealth())+" \u00b7 \u822a\u5f39 "+member.bombCount()):member.vehicleType().equals("aw_addon:fighter")?("\u673a\u4f53 "+Mth.m_14167_(member.vehicleHealth())+" \u00b7 \u5f39\u94fe "+member.bombCount()):member.vehicleType().equals("aw_addon:torpedo_aircraft")?("\u673a\u4f53 "+Mth.m_14167_(member.vehicleHealth())+" \u00b7 \u9c7c\u96f7 "+member.torpedoCount()):member.type(); smallText(g,detail,rightX+9,y+12,rightW-23,-5651763); String vehicle=(member.vehicle().isBlank()||member.vehicle().equals("\u6b65\u884c"))?"\u6b65\u884c":"\u8f7d\u5177 \u00b7 "+member.vehicle(); smallText(g,vehicle,rightX+9,y+22,rightW-23,-2372455); int barX=rightX+9,barW=rightW-23; g.m_280509_(barX,y+31,barX+barW,y+32,-15260887); float health=member.maxHealth()>0.0F?Mth.m_14036_(member.health()/member.maxHealth(),0.0F,1.0F):0.0F; g.m_280509_(barX,y+31,barX+(int)(barW*health),y+32,-9130362); } g.m_280618_(); drawScrollBar(g,listTop,listBottom,reserve.members().size()*RESERVE_MEMBER_ROW,reserveMemberScroll); }

	/**
	 * Width of text drawn at 0.8 scale, rounded up so right-aligned labels never overlap their
	 * neighbours.
	 */
	private int smallWidth(String text){ return (int)Math.ceil(f_96547_.m_92895_(text)*0.8F); }
	/**
	 * Draws at 0.8 scale. The trim width is divided by 0.8, so maxWidth 80 allows 100 unscaled
	 * pixels, which is 80 on screen.
	 */
	private void smallText(GuiGraphics g,String text,int x,int y,int maxWidth,int color){ if(maxWidth<=0)return; g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x,y,0.0F); g.m_280168_().m_85841_(0.8F,0.8F,1.0F); g.m_280056_(f_96547_,f_96547_.m_92834_(text,(int)(maxWidth/0.8F)),0,0,color,false); g.m_280168_().m_85849_(); }

	/**
	 * Same thumb math as drawLeftScrollBar, for the right column; nothing is drawn when the
	 * content fits or the area is empty.
	 */
	private void drawScrollBar(GuiGraphics g,int top,int bottom,int content,double offset){ int area=bottom-top; if(area<=0||content<=area)return; int thumb=Math.max(8,area*area/content),y=top+(int)((area-thumb)*offset/(content-area)); g.m_280509_(rightX+rightW-6,top,rightX+rightW-4,bottom,-15392471); g.m_280509_(rightX+rightW-6,y,rightX+rightW-4,y+thumb,-9860715); }

	/**
	 * Opens the formation popup for the selected reserve, or for the selection. With a selection,
	 * editing starts from the highlighted group's formation, falling back to the current one.
	 */
	private void openFormation(){
        closeRename(); HeadquartersClientState.Reserve reserve=currentReserve();
        if(reserve!=null){ formationReserveId=reserve.id(); editingFormation=reserveFormationOverrides.getOrDefault(reserve.id(),reserve.formation()); }
        else { if(selected.isEmpty()) return; formationReserveId=null; HeadquartersGroupsData.Group group=selectedGroup==null?null:groups.stream().filter(q->q.id().equals(selectedGroup)).findFirst().orElse(null); editingFormation=group!=null?group.formation():formation; }
        // Opening the popup cancels any armed mode, drag or group action, because clicks are
        // confined to the popup while it is open.
        formationPanel=true; mode=Mode.NONE; cancelDeploymentDrag(); cancelGroupMode(); updateFormationButtons(); setFormationWidgets(true);
	}
	private void closeFormation(){ formationPanel=false; formationReserveId=null; setFormationWidgets(false); }
	/**
	 * Prefills the box with the group's current name and focuses it. It closes the formation
	 * popup, since both popups use the same screen area.
	 */
	private void openRename(){ if(selectedGroup==null)return; HeadquartersGroupsData.Group group=groups.stream().filter(q->q.id().equals(selectedGroup)).findFirst().orElse(null); if(group==null)return; renamePanel=true; mode=Mode.NONE; closeFormation(); cancelDeploymentDrag(); cancelGroupMode(); deleteConfirmation=null; renameBox.m_94144_(group.name()); setRenameVisible(true); renameBox.m_93692_(true); renameBox.m_94201_(); }
	private void closeRename(){ renamePanel=false; setRenameVisible(false); renameBox.m_93692_(false); }
	/**
	 * The box is hidden and disabled together, so it can neither be drawn nor take clicks while
	 * the popup is closed.
	 */
	private void setRenameVisible(boolean visible){ if(renameBox==null)return; renameBox.m_94194_(visible); renameBox.f_93623_=visible; if(renameApply!=null)renameApply.f_93624_=visible; if(renameCancel!=null)renameCancel.f_93624_=visible; if(!visible)renameBox.m_93692_(false); }
	/**
	 * A blank or whitespace-only name is not sent; the popup closes either way.
	 */
	private void applyRename(){ if(renamePanel&&selectedGroup!=null){ String name=renameBox.m_94155_()==null?"":renameBox.m_94155_().trim(); if(!name.isEmpty()) HeadquartersNetwork.renameGroup(f_97732_.f_38840_,selectedGroup,name); closeRename(); } else closeRename(); }
	private void drawRenamePanel(GuiGraphics g){ int x=renameBox.m_252754_()-12,y=renameBox.m_252907_()-28; g.m_280509_(x,y,x+196,y+82,-99081172); g.m_280509_(x,y,x+196,y+1,-9334629); g.m_280488_(f_96547_,"\u7f16\u7ec4\u6539\u540d",x+12,y+10,-1); smallText(g,"\u56de\u8f66\u6216\u201c\u786e\u5b9a\u201d\u4fdd\u5b58\uff0c\u6700\u591a 32 \u5b57",x+12,y+66,172,-2372455); }
	/**
	 * A reserve's formation is only stored locally, to be used at deployment. A field formation is
	 * always kept locally, but saved to the server only when the selection is exactly the
	 * highlighted group's members.
	 */
	private void applyFormation(){ if(formationReserveId!=null){ reserveFormation=editingFormation; reserveFormationOverrides.put(formationReserveId,editingFormation); closeFormation(); return; } formation=editingFormation; HeadquartersGroupsData.Group group=selectedGroup==null?null:groups.stream().filter(q->q.id().equals(selectedGroup)).findFirst().orElse(null); if(group!=null&&new HashSet<>(group.members()).equals(selected)) HeadquartersNetwork.saveFormation(f_97732_.f_38840_,group.id(),formation,List.copyOf(selected)); closeFormation(); }
	private void setFormationWidgets(boolean visible){ for(Button b:List.of(shapeButton,spacingButton,columnsMinus,columnsPlus,formationApply,formationCancel))if(b!=null)b.f_93624_=visible; }
	/**
	 * The column buttons are disabled for the FREE shape and at the limits 0 and 16.
	 */
	private void updateFormationButtons(){ if(shapeButton==null)return; shapeButton.m_93666_(Component.m_237113_(editingFormation.shape().label())); spacingButton.m_93666_(Component.m_237113_(editingFormation.spacing().label())); boolean columns=editingFormation.shape()!=HeadquartersFormation.Shape.FREE; columnsMinus.f_93623_=columns&&editingFormation.columns()>0; columnsPlus.f_93623_=columns&&editingFormation.columns()<16; }
	/**
	 * A column count of 0 is shown with its own label instead of a number.
	 */
	private void drawFormationPanel(GuiGraphics g){ int x=shapeButton.m_252754_()-12,y=shapeButton.m_252907_()-28; g.m_280509_(x,y,x+196,y+84,-99081172); g.m_280509_(x,y,x+196,y+1,-9334629); g.m_280488_(f_96547_,"\u961f\u5f62\u8bbe\u7f6e",x+12,y+10,-1); String cols=editingFormation.columns()==0?"\u81ea\u52a8":String.valueOf(editingFormation.columns()); g.m_280137_(f_96547_,"\u6bcf\u6392 "+cols,x+52,y+55,-4601390); smallText(g,formationReserveId!=null?"\u90e8\u7f72\u9884\u89c8\u4f1a\u663e\u793a\u961f\u5f62\u4e0e\u671d\u5411":"\u79fb\u52a8\u8f7d\u5177\u6309\u961f\u5f62\u884c\u8fdb\uff1b\u56fa\u5b9a\u6b66\u5668\u7559\u5b88",x+12,y+73,172,-2372455); }

	/**
	 * Selected units that move in formation: mobility below 2, or aircraft. Units sharing a
	 * moverId count once; the first in roster order is kept, and the results are ordered by
	 * moverId.
	 */
	private List<HeadquartersData.Unit> formationMovers(){ Map<UUID,HeadquartersData.Unit> movers=new TreeMap<>(); for(HeadquartersData.Unit u:roster)if(selected.contains(u.id())&&(u.mobility()<2||isAircraft(u)))movers.putIfAbsent(u.moverId(),u); return new ArrayList<>(movers.values()); }
	/**
	 * If the drag covers more than 0.5 blocks, the yaw points along it: dz = 1 gives 0 degrees, dx
	 * = 1 gives -90. Otherwise the units face from their average position toward the centre, or 0
	 * with no movers.
	 */
	private float previewYaw(double centerX,double centerY,double endX,double endY){ double dx=wx(endX)-wx(centerX), dz=wz(endY)-wz(centerY); if(dx*dx+dz*dz>0.25)return (float)Math.toDegrees(Math.atan2(-dx,dz)); List<HeadquartersData.Unit> movers=formationMovers(); if(movers.isEmpty())return 0; double ax=0,az=0; for(HeadquartersData.Unit u:movers){ax+=u.x();az+=u.z();} ax/=movers.size(); az/=movers.size(); return (float)Math.toDegrees(Math.atan2(-(wx(centerX)-ax),wz(centerY)-az)); }
	/**
	 * Shows where each formation slot would land. Special previews handle reserve deployment,
	 * heavy-bomber strips and torpedo attacks. Nothing is drawn for the FREE shape or the return
	 * mode.
	 */
	private void drawFormationPreview(GuiGraphics g,int mx,int my){ if(mode==Mode.RESERVE_DEPLOY){ drawReservePreview(g,mx,my); return; } if(mode==Mode.ATTACK&&selectedHeavyBombers()){ drawBombingStripPreview(g,mx,my); return; } if(mode==Mode.ATTACK&&selectedTorpedoes()){ drawTorpedoAttackPreview(g,mx,my); return; } if(mode==Mode.NONE||mode==Mode.RETURN||formation.shape()==HeadquartersFormation.Shape.FREE||!inside(mx,my)&&!deploymentDrag)return; double centerX=deploymentDrag?deployX:mx,centerY=deploymentDrag?deployY:my,endX=deploymentDrag?pointerX:mx,endY=deploymentDrag?pointerY:my; float yaw=previewYaw(centerX,centerY,endX,endY); List<HeadquartersData.Unit> movers=formationMovers(); float footprint=0.6F; for(HeadquartersData.Unit u:movers)footprint=Math.max(footprint,u.footprint()); List<Vec3> slots=HeadquartersFormation.slots(movers.size(),new Vec3(wx(centerX),0,wz(centerY)),yaw,formation,footprint); int color=mode==Mode.ATTACK?-30104:-9252380; for(Vec3 s:slots){int x=(int)px(s.f_82479_),y=(int)py(s.f_82481_);g.m_280509_(x-2,y-2,x+3,y+3,color);} double r=Math.toRadians(yaw); int x=(int)centerX,y=(int)centerY,ex=(int)(x-Math.sin(r)*18),ey=(int)(y+Math.cos(r)*18); g.m_280656_(Math.min(x,ex),Math.max(x,ex),ey,color); g.m_280315_(ex,Math.min(y,ey),Math.max(y,ey),color); }
	/**
	 * Before the drag the strip is a single point under the cursor; during the drag it runs from
	 * the anchor to the pointer.
	 */
	private void drawBombingStripPreview(GuiGraphics g,int mx,int my){ if(!inside(mx,my)&&!deploymentDrag)return; Vec3 start=deploymentDrag&&commandAnchor!=null?commandAnchor:new Vec3(wx(mx),0,wz(my)); Vec3 end=deploymentDrag?new Vec3(wx(pointerX),0,wz(pointerY)):start; drawBombingStrip(g,start,end); }
	/**
	 * Stamps squares along the strip; the half-width is 8 blocks in pixels, at least 2. With mapS
	 * 256, that is 8 pixels at span 256 and 2 at span 1024.
	 */
	private void drawBombingStrip(GuiGraphics g,Vec3 start,Vec3 end){ double dx=end.f_82479_-start.f_82479_,dz=end.f_82481_-start.f_82481_,len=Math.hypot(dx,dz); int x=(int)px(start.f_82479_),z=(int)py(start.f_82481_),ex=(int)px(end.f_82479_),ez=(int)py(end.f_82481_); if(len>.01){ int steps=Math.max(1,Math.min(mapS*2,(int)Math.ceil(Math.hypot(ex-x,ez-z)))), radius=Math.max(2,(int)Math.ceil(8*(double)mapS/span)); for(int i=0;i<=steps;i++){ double t=i/(double)steps; int a=(int)Mth.m_14139_(t,x,ex),b=(int)Mth.m_14139_(t,z,ez); g.m_280509_(a-radius,b-radius,a+radius+1,b+radius+1,318737000); } previewLine(g,x,z,ex,ez,-30104); double r=Math.atan2(-dx,dz); previewLine(g,ex,ez,(int)(ex+Math.sin(r+.6)*9),(int)(ez-Math.cos(r+.6)*9),-30104); previewLine(g,ex,ez,(int)(ex+Math.sin(r-.6)*9),(int)(ez-Math.cos(r-.6)*9),-30104); } g.m_280509_(x-3,z-3,x+4,z+4,-8724310); g.m_280509_(ex-3,ez-3,ex+4,ez+4,-39579); smallText(g,"A \u8d77\u70b9 \u2192 B \u7ec8\u70b9 \u00b7 "+Math.round(len)+" \u683c \u00b7 \u6301\u7eed\u6295\u5f39",x+6,z+6,210,-12645); }
	/**
	 * The direction arrow is 35 pixels long and points from the drop point along the yaw that
	 * previewYaw derives from the drag.
	 */
	private void drawTorpedoAttackPreview(GuiGraphics g,int mx,int my){ if(!inside(mx,my)&&!deploymentDrag)return; Vec3 target=deploymentDrag&&commandAnchor!=null?commandAnchor:new Vec3(wx(mx),0,wz(my)); float yaw=previewYaw(px(target.f_82479_),py(target.f_82481_),deploymentDrag?pointerX:mx,deploymentDrag?pointerY:my); double r=Math.toRadians(yaw); int x=(int)px(target.f_82479_),y=(int)py(target.f_82481_),ex=(int)(x-Math.sin(r)*35),ey=(int)(y+Math.cos(r)*35); previewLine(g,x,y,ex,ey,-21911); previewLine(g,ex,ey,(int)(ex+Math.sin(r+.6)*8),(int)(ey-Math.cos(r+.6)*8),-21911); previewLine(g,ex,ey,(int)(ex+Math.sin(r-.6)*8),(int)(ey-Math.cos(r-.6)*8),-21911); g.m_280656_(x-4,x+4,y,-39579); g.m_280315_(x,y-4,y+4,-39579); smallText(g,"\u624b\u52a8\u6295\u96f7\u70b9 \u00b7 \u62d6\u52a8\u6307\u5b9a\u65b9\u5411",x+6,y+5,132,-12645); }
	/**
	 * For each selected unit with an attack target, it draws the target cross. Heavy bombers with
	 * an entry point get their strip; others get entry and release legs when the server supplied
	 * them.
	 */
	private void drawAircraftRoutes(GuiGraphics g){ for(HeadquartersData.Unit unit:roster){ if(!selected.contains(unit.id())||unit.attackTarget()==null)continue; Vec3 target=unit.attackTarget(),entry=unit.waterEntry(),release=unit.releasePoint(); if(isHeavyBomber(unit)&&entry!=null){ drawBombingStrip(g,target,entry); continue; } int tx=(int)px(target.f_82479_),tz=(int)py(target.f_82481_); g.m_280656_(tx-4,tx+4,tz,-39579); g.m_280315_(tx,tz-4,tz+4,-39579); if(entry==null)continue; int ex=(int)px(entry.f_82479_),ez=(int)py(entry.f_82481_); previewLine(g,ex,ez,tx,tz,-9516558); g.m_280509_(ex-3,ez-3,ex+4,ez+4,-9516558); if(release!=null){int rx=(int)px(release.f_82479_),rz=(int)py(release.f_82481_);previewLine(g,rx,rz,ex,ez,-16789);g.m_280509_(rx-2,rz-2,rx+3,rz+3,-16789);} smallText(g,"\u84dd\uff1a\u5165\u6c34\u822a\u8ff9  \u6a59\uff1a\u91ca\u653e",ex+5,ez+5,114,-5186842); } }
	/**
	 * Outlines the deployment square around the headquarters, then each member's box at its slot,
	 * in the valid or invalid colour from withinReserveBounds.
	 */
	private void drawReservePreview(GuiGraphics g,int mx,int my){ HeadquartersClientState.Reserve reserve=currentReserve(); if(reserve==null||reserveActionPending!=0)return; int bx1=(int)px(headquartersWorld().f_82479_-HeadquartersDeployment.HALF_SIZE),bx2=(int)px(headquartersWorld().f_82479_+HeadquartersDeployment.HALF_SIZE),bz1=(int)py(headquartersWorld().f_82481_-HeadquartersDeployment.HALF_SIZE),bz2=(int)py(headquartersWorld().f_82481_+HeadquartersDeployment.HALF_SIZE); g.m_280509_(bx1,bz1,bx2,bz2,372943547); g.m_280509_(bx1,bz1,bx2,bz1+1,-11352104); g.m_280509_(bx1,bz2-1,bx2,bz2,-11352104); g.m_280509_(bx1,bz1,bx1+1,bz2,-11352104); g.m_280509_(bx2-1,bz1,bx2,bz2,-11352104); g.m_280056_(f_96547_,"\u90e8\u7f72\u8303\u56f4 128\u00d7128",bx1+3,bz1+3,-6431516,true); if(!inside(mx,my)&&!deploymentDrag)return; Vec3 center=reservePreviewCenter(mx,my); float yaw=reservePreviewYaw(); HeadquartersFormation.Settings settings=HeadquartersDeployment.placement(reserveFormation); boolean valid=withinReserveBounds(center,reserve,yaw,settings); int color=valid?-8724310:-39579; List<Vec3> slots=HeadquartersFormation.slots(reserve.size(),center,yaw,settings,reserveFootprint(reserve)); for(int i=0;i<slots.size();i++){ Vec3 slot=slots.get(i); HeadquartersClientState.ReserveMember member=reserve.members().get(i); AABB bounds=HeadquartersDeployment.box(slot,yaw,member.vehicleType(),member.footprint()); int x1=(int)Math.floor(px(bounds.f_82288_)),x2=(int)Math.ceil(px(bounds.f_82291_)),z1=(int)Math.floor(py(bounds.f_82290_)),z2=(int)Math.ceil(py(bounds.f_82293_)); x2=Math.max(x1+3,x2); z2=Math.max(z1+3,z2); g.m_280509_(x1,z1,x2,z2,valid?813359274:1090479461); g.m_280656_(x1,x2,z1,color); g.m_280656_(x1,x2,z2,color); g.m_280315_(x1,z1,z2,color); g.m_280315_(x2,z1,z2,color); int x=(int)px(slot.f_82479_),z=(int)py(slot.f_82481_); g.m_280509_(x-1,z-1,x+2,z+2,color); } double angle=Math.toRadians(yaw); int x=(int)px(center.f_82479_),z=(int)py(center.f_82481_),ex=(int)(x-Math.sin(angle)*20),ez=(int)(z+Math.cos(angle)*20); previewLine(g,x,z,ex,ez,color); previewLine(g,ex,ez,(int)(ex+Math.sin(angle+.6)*7),(int)(ez-Math.cos(angle+.6)*7),color); previewLine(g,ex,ez,(int)(ex+Math.sin(angle-.6)*7),(int)(ez-Math.cos(angle-.6)*7),color); }

	// Clips the segment to the map square (Liang-Barsky) and plots it pixel by pixel
	private void previewLine(GuiGraphics g,int x,int z,int ex,int ez,int color){
		// p and q describe the four map edges: left, right, top and bottom, in that order.
		double dx=ex-x,dz=ez-z,t0=0,t1=1; double[] p={-dx,dx,-dz,dz},q={x-mapX,mapX+mapS-x,z-mapY,mapY+mapS-z};
		// A segment parallel to an edge and outside it is dropped; if the entry parameter passes
		// the exit parameter, no part is visible.
		for(int j=0;j<4;j++){ if(p[j]==0){if(q[j]<0)return;} else { double t=q[j]/p[j]; if(p[j]<0)t0=Math.max(t0,t); else t1=Math.min(t1,t); if(t0>t1)return; } }
		// One step per pixel along the longer axis of the clipped part, capped at twice the map
		// size.
		double ax=x+dx*t0,az=z+dz*t0,bx=x+dx*t1,bz=z+dz*t1; int steps=Math.min(mapS*2,(int)Math.ceil(Math.max(Math.abs(bx-ax),Math.abs(bz-az))));
		for(int i=0;i<=steps;i++){double t=steps==0?0:i/(double)steps;int px=(int)Math.round(Mth.m_14139_(t,ax,bx)),pz=(int)Math.round(Mth.m_14139_(t,az,bz));g.m_280509_(px,pz,px+1,pz+1,color);}
	}

	/**
	 * Sends the whole selection; the button stays disabled via creatingGroup until the server's
	 * answer arrives.
	 */
	private void createSelectedGroup(){ if(canCreateGroup()&&!creatingGroup&&groups.size()<HeadquartersGroupsData.MAX_GROUPS){ creatingGroup=true; cancelGroupMode(); cancelDeploymentDrag(); deleteConfirmation=null; mode=Mode.NONE; HeadquartersNetwork.createGroup(f_97732_.f_38840_,List.copyOf(selected)); } }
	/**
	 * A successful creation is remembered and, once the group appears, highlighted and scrolled so
	 * its row is at the bottom edge. For index 9 and a 100-pixel band, groupScroll = 10 * 18 - 100
	 * = 80.
	 */
	private void syncGroupResult(){ HeadquartersClientState.GroupResult result=HeadquartersClientState.groupResult(); if(result!=null&&result.revision()!=groupResultRevision){ groupResultRevision=result.revision(); if(result.action()==1){ creatingGroup=false; if(result.success())pendingCreatedGroup=result.groupId(); } } if(pendingCreatedGroup!=null){ for(int i=0;i<groups.size();i++)if(groups.get(i).id().equals(pendingCreatedGroup)){selectGroup(groups.get(i));groupScroll=Math.max(0,(i+1)*GROUP_ROW-(groupBottom-groupTop));pendingCreatedGroup=null;break;} } }
	/**
	 * A result for the pending action clears it. A successful recall (action 1 or 2) selects the
	 * new reserve once it appears, scrolled the same way as new groups.
	 */
	private void syncReserveResult(){ HeadquartersClientState.ReserveResult result=HeadquartersClientState.reserveResult(); if(result!=null&&result.revision()!=reserveResultRevision){ reserveResultRevision=result.revision(); if(result.action()==reserveActionPending)reserveActionPending=0; if(result.success()&&(result.action()==1||result.action()==2))pendingReserve=result.reserveId(); } if(pendingReserve!=null){ for(int i=0;i<reserves.size();i++)if(reserves.get(i).id().equals(pendingReserve)){selectReserve(reserves.get(i));reserveScroll=Math.max(0,(i+1)*RESERVE_ROW-(reserveBottom-reserveTop));pendingReserve=null;break;} } }
	/**
	 * The id is resolved against the latest list each call, so this returns null as soon as the
	 * reserve disappears.
	 */
	private HeadquartersClientState.Reserve currentReserve(){ return selectedReserve==null?null:reserves.stream().filter(r->r.id().equals(selectedReserve)).findFirst().orElse(null); }
	/**
	 * The row index includes the scroll offset. With reserveScroll 40, a cursor 10 pixels below
	 * reserveTop gives index 50 / 29 = 1.
	 */
	private HeadquartersClientState.Reserve reserveAt(double x,double y){ if(x<10||x>=10+leftW-4||y<reserveTop||y>=reserveBottom)return null; int index=(int)((y-reserveTop+reserveScroll)/RESERVE_ROW); return index>=0&&index<reserves.size()?reserves.get(index):null; }
	private HeadquartersClientState.ReserveMember reserveMemberAt(double x,double y){ HeadquartersClientState.Reserve reserve=currentReserve(); if(groupExpanded||reserve==null||!inRight(x)||y<listTop||y>=listBottom)return null; int index=(int)((y-listTop+reserveMemberScroll)/RESERVE_MEMBER_ROW); return index>=0&&index<reserve.members().size()?reserve.members().get(index):null; }
	private double maxReserveScroll(){ return Math.max(0,reserves.size()*RESERVE_ROW-(reserveBottom-reserveTop)); }
	/**
	 * Zero when no reserve is selected.
	 */
	private double maxReserveMemberScroll(){ HeadquartersClientState.Reserve r=currentReserve(); return r==null?0:Math.max(0,r.members().size()*RESERVE_MEMBER_ROW-(listBottom-listTop)); }
	/**
	 * Selecting a reserve clears the soldier selection and the highlighted group and cancels any
	 * armed action, since those apply to units in the field.
	 */
	private void selectReserve(HeadquartersClientState.Reserve reserve){ selectedReserve=reserve.id(); reserveFormation=reserveFormationOverrides.getOrDefault(reserve.id(),reserve.formation()); reserveMemberScroll=0; selected.clear(); selectedGroup=null; mode=Mode.NONE; selecting=false; cancelDeploymentDrag(); cancelGroupMode(); deleteConfirmation=null; }
	/**
	 * Returns the right list to all own soldiers and drops reserve placement, which needs a
	 * selected reserve.
	 */
	private void showActiveRoster(){ selectedReserve=null; selectedGroup=null; scroll=0; reserveMemberScroll=0; if(mode==Mode.RESERVE_DEPLOY)mode=Mode.NONE; cancelDeploymentDrag(); }
	/**
	 * Only one reserve action is in flight at a time; the pending number makes the matching button
	 * show its busy label.
	 */
	private void recallSelection(boolean group){ if(reserveActionPending!=0)return; if(group&&selectedGroup!=null){reserveActionPending=2;HeadquartersNetwork.recallGroup(f_97732_.f_38840_,selectedGroup);} else if(!group&&!selected.isEmpty()){reserveActionPending=1;HeadquartersNetwork.recallSelected(f_97732_.f_38840_,List.copyOf(selected));} mode=Mode.NONE; selecting=false; cancelDeploymentDrag(); cancelGroupMode(); }
	/**
	 * Toggles placement mode. Entering it clears the selection and recentres the view on the
	 * headquarters at span 256, so the whole deployment square is visible.
	 */
	private void armReserveDeployment(){ if(currentReserve()==null||reserveActionPending!=0)return; mode=mode==Mode.RESERVE_DEPLOY?Mode.NONE:Mode.RESERVE_DEPLOY; cancelGroupMode(); selected.clear(); selectedGroup=null; selecting=false; cancelDeploymentDrag(); reserveDeployHintUntil=0; if(mode==Mode.RESERVE_DEPLOY){ cx=headquartersWorld().f_82479_; cz=headquartersWorld().f_82481_; span=256; clamp(); requestView(); } }
	private void cancelDeploymentDrag(){ deploymentDrag=false; reserveDragId=null; reserveDeployCenter=null; attackEntity=null; commandAnchor=null; }
	/**
	 * During a placement drag the centre stays on the pressed block; otherwise it follows the
	 * cursor. Height is taken from the headquarters.
	 */
	private Vec3 reservePreviewCenter(double mx,double my){ BlockPos center=deploymentDrag&&reserveDeployCenter!=null?reserveDeployCenter:BlockPos.m_274561_(wx(mx),headquartersWorld().f_82480_,wz(my)); return new Vec3(center.m_123341_()+.5,center.m_123342_(),center.m_123343_()+.5); }
	/**
	 * The yaw stays 0 until the pointer is 4 pixels from the press, so a plain click deploys with
	 * the default facing.
	 */
	private float reservePreviewYaw(){ if(!deploymentDrag||reserveDeployCenter==null||Math.hypot(pointerX-deployX,pointerY-deployY)<4)return 0; Vec3 center=reservePreviewCenter(pointerX,pointerY); double dx=wx(pointerX)-center.f_82479_,dz=wz(pointerY)-center.f_82481_; return dx*dx+dz*dz<.01?0:(float)Math.toDegrees(Math.atan2(-dx,dz)); }
	/**
	 * Uses the largest member footprint, at least 0.6, as slot spacing for the whole formation.
	 */
	private double reserveFootprint(HeadquartersClientState.Reserve r){ double f=.6; for(HeadquartersClientState.ReserveMember m:r.members())f=Math.max(f,m.footprint()); return f; }
	/**
	 * Valid only if the centre and every member's box lie in the deployment area around the
	 * headquarters.
	 */
	private boolean withinReserveBounds(Vec3 center,HeadquartersClientState.Reserve r,float yaw,HeadquartersFormation.Settings settings){ Vec3 hq=headquartersWorld(); if(!HeadquartersDeployment.contains(hq,center))return false; List<Vec3> slots=HeadquartersFormation.slots(r.size(),center,yaw,HeadquartersDeployment.placement(settings),reserveFootprint(r)); for(int i=0;i<slots.size();i++){ HeadquartersClientState.ReserveMember member=r.members().get(i); if(!HeadquartersDeployment.contains(hq,HeadquartersDeployment.box(slots.get(i),yaw,member.vehicleType(),member.footprint())))return false; } return true; }
	/**
	 * A recent rejection hint takes priority; otherwise the text depends on whether the cursor is
	 * over the map and whether the placement fits.
	 */
	private String reserveDeploymentStatus(double mx,double my){ if(tick<reserveDeployHintUntil)return reserveDeployHint; HeadquartersClientState.Reserve r=currentReserve(); if(r==null)return "\u9884\u5907\u961f\u90e8\u7f72"; if(!inside(mx,my)&&!deploymentDrag)return "\u53f8\u4ee4\u90e8 128\u00d7128 \u90e8\u7f72\u533a\uff1a\u62d6\u52a8\u5b9a\u671d\u5411\uff0c\u53f3\u952e / Esc \u53d6\u6d88"; boolean ok=withinReserveBounds(reservePreviewCenter(mx,my),r,reservePreviewYaw(),reserveFormation); return ok?"\u62d6\u52a8\u5b9a\u671d\u5411\uff0c\u677e\u5f00\u90e8\u7f72\uff1b\u7eff\u8272\u4ec5\u8868\u793a\u672a\u8d8a\u754c\uff0c\u5730\u5f62\u7531\u670d\u52a1\u5668\u68c0\u67e5":"\u961f\u5f62\u8d85\u51fa 128\u00d7128 \u90e8\u7f72\u533a\uff0c\u8bf7\u79fb\u8fd1\u53f8\u4ee4\u90e8\u6216\u8c03\u6574\u6392\u5217 / \u95f4\u8ddd"; }
	/**
	 * Clicking the same armed button again disarms it. Arming needs a selection and at least one
	 * group, and takes a snapshot of the selection.
	 */
	private void armGroup(GroupMode next){ if(groupMode==next){ cancelGroupMode(); return; } if(selected.isEmpty()||groups.isEmpty())return; groupMode=next; groupActionSelection=List.copyOf(selected); mode=Mode.NONE; selecting=false; cancelDeploymentDrag(); deleteConfirmation=null; }
	private void cancelGroupMode(){ groupMode=GroupMode.NONE; groupActionSelection=List.of(); }
	/**
	 * True if any selected id belongs to any group.
	 */
	private boolean hasGroupedSelection(){ for(HeadquartersGroupsData.Group group:groups)for(UUID id:group.members())if(selected.contains(id))return true; return false; }
	/**
	 * Two clicks within 60 ticks on the same highlighted group dissolve it; the first click only
	 * arms the confirmation.
	 */
	private void deleteSelectedGroup(){ if(selectedGroup==null)return; if(selectedGroup.equals(deleteConfirmation)&&tick<deleteConfirmUntil){ HeadquartersNetwork.deleteGroup(f_97732_.f_38840_,selectedGroup); selectedGroup=null; deleteConfirmation=null; cancelGroupMode(); return; } deleteConfirmation=selectedGroup; deleteConfirmUntil=tick+60; cancelGroupMode(); }
	/**
	 * A selection containing a type with ship_captain always qualifies; otherwise every selected
	 * soldier must share one group type, with null counted as empty. An empty selection does not
	 * qualify.
	 */
	private boolean canCreateGroup(){ String t=null; int n=0; for(HeadquartersData.Unit u:roster)if(selected.contains(u.id())){ String ut=u.groupType()==null?"":u.groupType(); if(ut.contains("ship_captain"))return true; if(t==null)t=ut; else if(!t.equals(ut))return false; n++; } return n>0; }
	/**
	 * Matched by group-type suffix or by exact vehicle id; heavy bombers count as aircraft.
	 */
	private boolean isAircraft(HeadquartersData.Unit u){ String t=u.groupType()==null?"":u.groupType(); return isHeavyBomber(u)||t.endsWith("|bomber")||t.endsWith("|torpedo")||t.endsWith("|fighter")||t.equals("aw_addon:bomber")||t.equals("aw_addon:torpedo_aircraft")||t.equals("aw_addon:fighter"); }
	private boolean isHeavyBomber(HeadquartersData.Unit u){ String t=u.groupType()==null?"":u.groupType(); return t.endsWith("|heavy_bomber")||t.equals("aw_addon:heavy_bomber"); }
	private boolean selectedHeavyBombers(){ for(HeadquartersData.Unit u:roster)if(selected.contains(u.id())&&isHeavyBomber(u))return true; return false; }
	private boolean selectedBombers(){ for(HeadquartersData.Unit u:roster)if(selected.contains(u.id())&&isAircraft(u))return true; return false; }
	private boolean selectedTorpedoes(){ for(HeadquartersData.Unit u:roster)if(selected.contains(u.id())&&u.groupType()!=null&&(u.groupType().endsWith("|torpedo")||u.groupType().equals("aw_addon:torpedo_aircraft")))return true; return false; }

	/**
	 * Resets to the full roster first, then highlights the group, adopts its formation and selects
	 * its loaded members, at most MAX.
	 */
	private void selectGroup(HeadquartersGroupsData.Group group){ showActiveRoster(); deleteConfirmation=null; selectedGroup=group.id(); scroll=0; formation=group.formation(); selected.clear(); Set<UUID> members=new HashSet<>(group.members()); for(HeadquartersData.Unit u:roster)if(members.contains(u.id())&&selected.size()<MAX)selected.add(u.id()); }

	/**
	 * Narrows the roster to the highlighted group's members, or returns it whole when no group is
	 * highlighted.
	 */
	private List<HeadquartersData.Unit> visibleRoster(){ HeadquartersGroupsData.Group group=selectedGroup==null?null:groups.stream().filter(q->q.id().equals(selectedGroup)).findFirst().orElse(null); return HeadquartersRosterView.filter(roster,group==null?null:group.members(),HeadquartersData.Unit::id); }
	/**
	 * Same index math as reserveAt, for the group band in the right column.
	 */
	private HeadquartersGroupsData.Group groupAt(double x,double y){ if(!inRight(x)||y<groupTop||y>=groupBottom)return null; int index=(int)((y-groupTop+groupScroll)/GROUP_ROW); return index>=0&&index<groups.size()?groups.get(index):null; }
	private boolean inRight(double x){ return x>=rightX+4&&x<rightX+rightW-4; }
	/**
	 * Several spellings of an order map to one label; a blank or null order gets the idle label,
	 * and unknown values are shown unchanged.
	 */
	private String order(String o){ return o==null||o.isBlank()?"\u5f85\u547d":switch(o.toUpperCase(Locale.ROOT)){ case "MOVE","MOVING","\u79fb\u52a8\u4e2d"->"\u79fb\u52a8\u4e2d"; case "ATTACK","ATTACK_MOVE","ATTACKING","\u653b\u51fb\u524d\u8fdb"->"\u653b\u51fb\u524d\u8fdb"; case "\u4ea4\u6218"->"\u4ea4\u6218"; case "\u8b66\u6212\u4e2d"->"\u8b66\u6212\u4e2d"; case "\u56fa\u5b9a\u8f7d\u5177"->"\u56fa\u5b9a\u8f7d\u5177"; case "\u65e0\u6cd5\u5230\u8fbe"->"\u65e0\u6cd5\u5230\u8fbe"; case "STOP","HOLD","STOPPED","\u5f85\u673a"->"\u539f\u5730\u5f85\u547d"; case "ARRIVED","COMPLETE","\u5df2\u5230\u8fbe"->"\u5df2\u5230\u8fbe"; default->o==null||o.isBlank()?"\u5f85\u547d":o; }; }
	/**
	 * Outside the soldier list, or while the list is hidden, it falls back to the nearest map
	 * marker under the cursor. Inside the list it returns nothing while a reserve is shown.
	 */
	private HeadquartersData.Unit hover(double x,double y){ if(groupExpanded||!inRight(x)||y<listTop||y>=listBottom){ if(!inside(x,y))return null; return nearest(x,y); } if(currentReserve()!=null)return null; List<HeadquartersData.Unit> shown=visibleRoster(); int i=(int)((y-listTop+scroll)/ROW); return i<0||i>=shown.size()?null:shown.get(i); }
	/**
	 * Starting the search at 64, the squared distance, limits hits to markers closer than 8
	 * pixels; the closest one wins.
	 */
	private HeadquartersData.Unit nearest(double x,double y){ HeadquartersData.Unit b=null; double d=64; for(HeadquartersData.Unit u:units){ double dx=px(u.x())-x,dy=py(u.z())-y,q=dx*dx+dy*dy; if(q<d){d=q;b=u;} } return b; }
	/**
	 * Pressing the armed mode's button again disarms it; nothing happens without a selection.
	 */
	private void arm(Mode m){ if(!selected.isEmpty()){mode=mode==m?Mode.NONE:m;cancelDeploymentDrag();cancelGroupMode();deleteConfirmation=null;}}

	/**
	 * Button 1 cancels whatever is armed; other non-zero buttons are swallowed. With a popup open,
	 * only its widgets take clicks. Otherwise the order is: buttons, group rows, reserve rows,
	 * soldier rows, then the map.
	 */
	@Override public boolean m_6375_(double x,double y,int b){ if(b==1){ if(formationPanel)closeFormation(); mode=Mode.NONE; cancelDeploymentDrag(); cancelGroupMode(); deleteConfirmation=null; selecting=false; return true; } if(b!=0)return true; if(renamePanel){ for(GuiEventListener child:m_6702_())if(child instanceof AbstractWidget widget&&widget.f_93624_&&widget.m_5953_(x,y)&&widget!=renameButton)return super.m_6375_(x,y,b); return true; } if(formationPanel){ for(Button button:List.of(shapeButton,spacingButton,columnsMinus,columnsPlus,formationApply,formationCancel))if(button.f_93624_&&button.m_5953_(x,y))return super.m_6375_(x,y,b); return true; } for(GuiEventListener child:m_6702_())if(child instanceof Button button&&button.f_93624_&&button.m_5953_(x,y))return super.m_6375_(x,y,b); HeadquartersGroupsData.Group group=groupAt(x,y); if(group!=null){ if(groupMode!=GroupMode.NONE){ if(groupMode==GroupMode.ADD)HeadquartersNetwork.addToGroup(f_97732_.f_38840_,group.id(),groupActionSelection); else HeadquartersNetwork.removeFromGroup(f_97732_.f_38840_,group.id(),groupActionSelection); selectedGroup=group.id(); scroll=0; cancelGroupMode(); deleteConfirmation=null; } else selectGroup(group); return true; } if(x>=10&&x<10+leftW-4&&y>=reserveTop&&y<reserveBottom){ int i=(int)((y-reserveTop+reserveScroll)/RESERVE_ROW); if(i>=0&&i<reserves.size())selectReserve(reserves.get(i)); return true; } if(!groupExpanded&&inRight(x)&&y>=listTop&&y<listBottom){ if(currentReserve()!=null)return true; cancelGroupMode(); deleteConfirmation=null; HeadquartersData.Unit u=hover(x,y); if(u!=null){if(!m_96638_())selected.clear(); if(m_96638_()&&selected.contains(u.id()))selected.remove(u.id());else if(selected.size()<MAX)selected.add(u.id());} return true; } if(inside(x,y)){
        // Any map click drops a pending group action and a dissolve confirmation.
        cancelGroupMode(); deleteConfirmation = null;
        // Placement only starts a drag; the request is sent on release, after validation.
        if(mode==Mode.RESERVE_DEPLOY && currentReserve()!=null){ if(reserveActionPending!=0)return true; reserveDeployCenter=BlockPos.m_274561_(wx(x),headquartersWorld().f_82480_,wz(y)); reserveDragId=currentReserve().id(); deploymentDrag=true; pointerX=deployX=x; pointerY=deployY=y; reserveDeployHintUntil=0; return true; }
		// The return mode sends a landing point at once and needs no drag.
		if(mode==Mode.RETURN&&!selected.isEmpty()){ BlockPos landing=BlockPos.m_274561_(wx(x),headquartersWorld().f_82480_,wz(y)); HeadquartersNetwork.returnBombersTo(f_97732_.f_38840_,List.copyOf(selected),landing); lastDest=landing; lastAttack=false; destTicks=100; mode=Mode.NONE; attackEntity=null; commandAnchor=null; cancelDeploymentDrag(); return true; }
		// A non-torpedo, non-heavy-bomber attack click near a hostile marker anchors on that unit.
		// The FREE shape with no aircraft selected sends the command at once; otherwise a drag
		// starts at the anchor for facing or strip length.
		if(mode!=Mode.NONE&&!selected.isEmpty()){ HeadquartersData.Unit explicit=mode==Mode.ATTACK&&!selectedTorpedoes()&&!selectedHeavyBombers()?nearest(x,y):null; attackEntity=explicit!=null&&(explicit.relation()==HeadquartersData.HOSTILE)?explicit.id():null; double anchorX=explicit!=null&&attackEntity!=null?explicit.x():wx(x),anchorZ=explicit!=null&&attackEntity!=null?explicit.z():wz(y); commandAnchor=new Vec3(anchorX,headquartersWorld().f_82480_,anchorZ); if(formation.shape()==HeadquartersFormation.Shape.FREE&&!selectedBombers()){ lastDest=BlockPos.m_274446_(commandAnchor); lastAttack=mode==Mode.ATTACK; HeadquartersNetwork.command(f_97732_.f_38840_,lastAttack,lastDest,List.copyOf(selected),attackEntity,previewYaw(x,y,x,y)); destTicks=100; mode=Mode.NONE; attackEntity=null; commandAnchor=null; } else { deploymentDrag=true; pointerX=deployX=px(commandAnchor.f_82479_); pointerY=deployY=py(commandAnchor.f_82481_); } }
        else { showActiveRoster(); selectedGroup = null; selecting=true; box=false; add=m_96638_(); pointerX=pressX=x; pointerY=pressY=y; }
		// A click on empty map starts a selection gesture and resets the right list to all
		// soldiers.
		return true; }
		return true; }

	/**
	 * Command drags keep the pointer inside the map square, while reserve placement does not, so a
	 * release outside the map can be detected and rejected.
	 */
	@Override public boolean m_7979_(double x,double y,int b,double dx,double dy){ if(deploymentDrag&&b==0){ pointerX=mode==Mode.RESERVE_DEPLOY?x:Mth.m_14008_(x,mapX,mapX+mapS); pointerY=mode==Mode.RESERVE_DEPLOY?y:Mth.m_14008_(y,mapY,mapY+mapS); return true; } if(selecting&&b==0){ pointerX=Mth.m_14008_(x,mapX,mapX+mapS);pointerY=Mth.m_14008_(y,mapY,mapY+mapS); box|=Math.hypot(pointerX-pressX,pointerY-pressY)>4; } return true; }
	/**
	 * Release completes the gesture: it validates and sends a placement, a bombing strip (only if
	 * released over the map) or a formation command. A box selects roster units inside it; a click
	 * toggles or selects the nearest own soldier.
	 */
	@Override public boolean m_6348_(double x,double y,int b){ if(deploymentDrag&&b==0){ if(mode==Mode.RESERVE_DEPLOY){ pointerX=x; pointerY=y; HeadquartersClientState.Reserve reserve=currentReserve(); BlockPos target=reserveDeployCenter; float yaw=reservePreviewYaw(); HeadquartersFormation.Settings settings=reserveFormation; boolean matching=reserve!=null&&reserve.id().equals(reserveDragId)&&target!=null&&reserveActionPending==0; boolean valid=matching&&inside(x,y)&&withinReserveBounds(reservePreviewCenter(x,y),reserve,yaw,settings); cancelDeploymentDrag(); if(!valid){ reserveDeployHint=inside(x,y)?"\u961f\u5f62\u8d85\u51fa 128\u00d7128 \u90e8\u7f72\u533a\uff0c\u8bf7\u79fb\u8fd1\u53f8\u4ee4\u90e8\u6216\u8c03\u6574\u6392\u5217 / \u95f4\u8ddd":"\u5df2\u53d6\u6d88\u672c\u6b21\u653e\u7f6e\uff1a\u8bf7\u5728\u5730\u56fe\u5185\u677e\u5f00\u9f20\u6807"; reserveDeployHintUntil=tick+80; return true; } lastDest=target; lastAttack=false; reserveActionPending=3; HeadquartersNetwork.deployReserve(f_97732_.f_38840_,reserve.id(),target,yaw,settings); destTicks=100; mode=Mode.NONE; return true; } if(mode==Mode.ATTACK&&selectedHeavyBombers()){ Vec3 start=commandAnchor,end=new Vec3(wx(Mth.m_14008_(x,mapX,mapX+mapS)),headquartersWorld().f_82480_,wz(Mth.m_14008_(y,mapY,mapY+mapS))); if(inside(x,y)&&start!=null)HeadquartersNetwork.bombingStrip(f_97732_.f_38840_,start,end,formation,List.copyOf(selected)); cancelDeploymentDrag(); mode=Mode.NONE; return true; } deploymentDrag=false; Vec3 center=commandAnchor==null?new Vec3(wx(deployX),headquartersWorld().f_82480_,wz(deployY)):commandAnchor; float yaw=previewYaw(px(center.f_82479_),py(center.f_82481_),pointerX,pointerY); lastDest=BlockPos.m_274446_(center); lastAttack=mode==Mode.ATTACK; HeadquartersNetwork.formationCommand(f_97732_.f_38840_,lastAttack,center,yaw,formation,List.copyOf(selected),lastAttack?attackEntity:null); destTicks=100; mode=Mode.NONE; attackEntity=null; commandAnchor=null; return true; } if(selecting&&b==0){selecting=false; if(box){if(!add)selected.clear(); double x1=Math.min(pressX,pointerX), x2=Math.max(pressX,pointerX), y1=Math.min(pressY,pointerY), y2=Math.max(pressY,pointerY); for(HeadquartersData.Unit u:roster)if(px(u.x())>=x1&&px(u.x())<=x2&&py(u.z())>=y1&&py(u.z())<=y2&&selected.size()<MAX)selected.add(u.id());} else { HeadquartersData.Unit u=nearest(pressX,pressY); if(u!=null&&u.relation()==HeadquartersData.OWN&&u.soldier()){if(!add)selected.clear(); if(add&&selected.contains(u.id()))selected.remove(u.id()); else if(selected.size()<MAX)selected.add(u.id());} else if(!add)selected.clear(); } box=false; } return true; }
	/**
	 * The wheel scrolls whichever list is under the cursor, or zooms the map by 1.25 per notch
	 * within 64 to 4096. From 256, one notch in gives round(204.8) = 205.
	 */
	@Override public boolean m_6050_(double x,double y,double d){ if(formationPanel)return true; if(inRight(x)&&y>=groupTop&&y<groupBottom)groupScroll=Mth.m_14008_(groupScroll-d*GROUP_ROW,0,maxGroupScroll()); else if(!groupExpanded&&inRight(x)&&y>=listTop&&y<listBottom){ if(currentReserve()!=null)reserveMemberScroll=Mth.m_14008_(reserveMemberScroll-d*RESERVE_MEMBER_ROW,0,maxReserveMemberScroll()); else scroll=Mth.m_14008_(scroll-d*ROW,0,maxScroll()); } else if(x>=10&&x<10+leftW&&y>=reserveTop&&y<reserveBottom)reserveScroll=Mth.m_14008_(reserveScroll-d*RESERVE_ROW,0,maxReserveScroll()); else if(inside(x,y)&&d!=0){ int n=Mth.m_14045_((int)Math.round(span*Math.pow(1.25,-d)),64,4096); if(n!=span){span=n;clamp();dirty=tick;} } return true; }
	/**
	 * 257 is Enter and 256 is Escape. Escape peels one layer at a time: popup, mode or
	 * confirmation, then collapsing the group panel, and only then closes the screen. Every key
	 * returns true, and while renaming the focused name box takes every key, so other keys never
	 * reach the container screen's handling (the inventory key would close it).
	 */
	@Override public boolean m_7933_(int k,int s,int m){ if(renamePanel){ if(k==257){applyRename();return true;} if(k==256){closeRename();return true;} return renameBox.m_7933_(k,s,m)||renameBox.m_93696_()||super.m_7933_(k,s,m); } if(k==256){ if(!formationPanel&&mode==Mode.NONE&&!selecting&&!deploymentDrag&&groupMode==GroupMode.NONE&&deleteConfirmation==null){ if(groupExpanded) toggleGroupPanel(); else m_7379_(); } else { if(formationPanel)closeFormation(); mode=Mode.NONE; cancelDeploymentDrag(); cancelGroupMode(); deleteConfirmation=null; selecting=false; } return true; } if(k==87||k==65||k==83||k==68)keys.add(k); return true; }
	/**
	 * Every key release is consumed so pan keys are never left held.
	 */
	@Override public boolean m_7920_(int k,int s,int m){ keys.remove(k); return true; }
	/**
	 * Typed characters reach widgets, the name box first, only while renaming.
	 */
	@Override public boolean m_5534_(char c,int m){ return renamePanel&&(renameBox.m_5534_(c,m)||super.m_5534_(c,m)); }

	/**
	 * Releases the texture and cached images, ends the client state session and resets
	 * clientSessionStarted, so reopening counts as a first build.
	 */
	@Override public void m_7861_(){ shipRenderer.clear(); mapImages.clear(); if(mapTextureId!=null&&f_96541_!=null)f_96541_.m_91097_().m_118513_(mapTextureId); mapTextureId=null; mapTexture=null; clientSessionStarted=false; keys.clear(); KeyMapping.m_90847_(); HeadquartersClientState.end(f_97732_.f_38840_); super.m_7861_(); }
	private boolean inside(double x,double y){ return x>=mapX&&y>=mapY&&x<mapX+mapS&&y<mapY+mapS; }
    /**
     * World to screen: with mapS 512 and span 256, one block is 2 pixels, and a point 10 blocks
     * east of cx lands 20 pixels right of the map centre.
     */
    private double px(double x){ return mapX+mapS/2.0+(x-cx)*mapS/span; }
    private double py(double z){ return mapY+mapS/2.0+(z-cz)*mapS/span; }
	/**
	 * Inverse of px and py, so wx(px(x)) returns x up to rounding.
	 */
	private double wx(double x){ return cx+(x-mapX-mapS/2.0)*span/mapS; }
	private double wz(double y){ return cz+(y-mapY-mapS/2.0)*span/mapS; }
    /**
     * The list band can be empty or negative in tight layouts, so its height is floored at 0
     * before subtracting.
     */
    private double maxScroll(){ return Math.max(0,visibleRoster().size()*ROW-Math.max(0,listBottom-listTop)); }
	private double maxGroupScroll(){ return Math.max(0,groups.size()*GROUP_ROW-(groupBottom-groupTop)); }
	private enum Mode{ NONE, MOVE, ATTACK, RETURN, RESERVE_DEPLOY }
	private enum GroupMode{ NONE, ADD, REMOVE }
}
