package net.sysania.client.screen;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.sysania.menu.TradeChestMenu;
import net.sysania.net.CancelStageListingPayload;
import net.sysania.net.ListStagePayload;
import net.sysania.net.MarketResultsPayload;
import net.sysania.net.WalletActionPayload;
import net.sysania.platform.Services;

public class TradeChestScreen extends AbstractContainerScreen<TradeChestMenu> {

    /** Fond du panneau principal - PNG 184x242. */
    private static final Identifier BG_PANEL = Identifier.fromNamespaceAndPath(
            "opentrade", "textures/gui/trade_chest.png");
    /** Panneau droit "Incoming" - PNG 174x242. */
    private static final Identifier BG_INCOMING = Identifier.fromNamespaceAndPath(
            "opentrade", "textures/gui/incoming.png");
    /** Panneau gauche "Market" - PNG 174x242. Scrollable. */
    private static final Identifier BG_MARKET_SIDE = Identifier.fromNamespaceAndPath(
            "opentrade", "textures/gui/market_side.png");
    private static final int BG_PANEL_W = 184;
    private static final int BG_PANEL_H = 242;
    private static final int BG_INCOMING_W = 174;
    private static final int BG_INCOMING_H = 242;
    private static final int BG_MARKET_W = 174;
    private static final int BG_MARKET_H = 242;

    /* Palette sombre, en ARGB signes. */
    private static final int PANEL_BG       = 0xFF24272D; // fond du panneau
    private static final int PANEL_BORDER   = 0xFF3A3F46; // bord gris fin
    private static final int HEADER_BG      = 0xFF14171B;
    private static final int SLOT_HL        = 0xFF3A3F46; // bord haut/gauche des slots
    private static final int SLOT_SH        = 0xFF0A0C0F; // bord bas/droit des slots (quasi noir)
    private static final int SLOT_INSET     = 0xFF15171B; // fond enfonce du slot
    /* Layout : offsets verticaux relatifs a topPos. */
    private static final int HEADER_TOP     = -52;      // bandeau titre + wallet (en haut du panneau)
    private static final int CONTROLS_TOP   = -26;      // rangee : prix + List + cancel (sous le wallet)
    private static final int FOOTER_TOP     = 162;      // rangee +1/+64/-1/-64
    private static final int FOOTER_HEIGHT  = 24;

    private net.minecraft.client.gui.components.EditBox priceField;
    private net.minecraft.client.gui.components.EditBox marketSearchField;
    private Button listButton;
    private Button cancelListingButton; // actif quand le slot selectionne a un listing
    private Button cancelBuyOrderButton;

    /** Filtre sur le marche, applique localement sur MarketCache et le registre des items. */
    private String marketFilter = "";
    /** Slot du coffre selectionne par le client (-1 = aucun). */
    private int selectedSlot = -1;
    /** Defilement local de la liste du marche (ligne de depart). */
    private int marketScroll = 0;

    public TradeChestScreen(TradeChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 222);
    }

    @Override
    protected void init() {
        super.init();
        // Repositionne le panneau pour loger le bandeau du haut et le footer sans chevaucher
        // l'inventaire joueur visible dessous.
        int extraTop = 56;
        // With FOOTER_TOP 162 and FOOTER_HEIGHT 24 against an image height of 222, this is
        // negative, so Math.max below adds no bottom space.
        int extraBottom = FOOTER_TOP + FOOTER_HEIGHT - imageHeight;
        int totalH = imageHeight + extraTop + Math.max(0, extraBottom);
        // Centres the whole extended block, header included, then shifts topPos down by extraTop
        // so the negative HEADER_TOP and CONTROLS_TOP offsets stay on screen. Example with a 480
        // high screen: totalH is 278, so topPos is 101 + 56 = 157.
        topPos = (height - totalH) / 2 + extraTop;

        // init runs again on every resize, so old widgets are cleared before the fields are
        // rebuilt at the new positions.
        clearWidgets();
        int x = leftPos;
        int y = topPos;
        // The Incoming panel shows deliveries to LastChestPos, so the Trade Chest aimed at becomes it.
        if (minecraft.hitResult instanceof net.minecraft.world.phys.BlockHitResult bhr && minecraft.level != null
                && minecraft.level.getBlockState(bhr.getBlockPos()).getBlock() instanceof net.sysania.block.TradeChestBlock) {
            net.sysania.client.LastChestPos.set(bhr.getBlockPos());
        }

        int ctlStartX = 30;
        priceField = new net.minecraft.client.gui.components.EditBox(
                font, x + ctlStartX, y + CONTROLS_TOP, 50, 18, Component.literal("Price"));
        priceField.setHint(Component.literal("Price"));
        priceField.setMaxLength(12);
        addRenderableWidget(priceField);

        listButton = Button.builder(Component.literal("List"), b -> sendList())
                .bounds(x + ctlStartX + 52, y + CONTROLS_TOP, 36, 18).build();
        addRenderableWidget(listButton);

        cancelListingButton = Button.builder(Component.literal("Cancel"),
                        b -> Services.network().sendToServer(new CancelStageListingPayload()))
                .bounds(x + ctlStartX + 52 + 38, y + CONTROLS_TOP, 44, 18).build();
        addRenderableWidget(cancelListingButton);

        // Cancel pour un buy order : remplace prix+list+cancel quand selectedSlot a un order.
        cancelBuyOrderButton = Button.builder(Component.literal("Cancel buy order"), b -> {
                    // Without a selection there is no slot to look up.
                    if (selectedSlot < 0) return;
                    java.util.Optional<java.util.UUID> id = net.sysania.client.ListingCache.buyOrderFor(selectedSlot);
                    if (id.isPresent()) {
                        Services.network().sendToServer(new net.sysania.net.CancelBuyOrderPayload(id.get()));
                        // The selection is dropped right after the cancel is sent; the controls
                        // switch back on the next tick through updateControlVisibility.
                        selectedSlot = -1;
                    }
                })
                .bounds(x + ctlStartX, y + CONTROLS_TOP, 134, 18).build();
        // Hidden at first; updateControlVisibility shows it only while the selected slot has a buy
        // order, in place of the price, List and Cancel controls, which share its row.
        cancelBuyOrderButton.visible = false;
        addRenderableWidget(cancelBuyOrderButton);
        // Zone de recherche en haut du panneau Marche.
        int marketLeft = leftPos - BG_MARKET_W - 8;
        int marketTop = topPos + HEADER_TOP - 4;
        int searchInsetX = marketLeft + 6;
        int searchInsetY = marketTop + 18;
        int searchW = BG_MARKET_W - 12;
        marketSearchField = new net.minecraft.client.gui.components.EditBox(
                font, searchInsetX, searchInsetY, searchW, 14, Component.literal("Search"));
        marketSearchField.setHint(Component.literal("Search items…"));
        marketSearchField.setResponder(s -> {
            // The filter is stored in lower case because filteredMarket compares it against
            // lower-cased item names.
            marketFilter = s == null ? "" : s.toLowerCase();
            // The view goes back to the top on each edit, since the old scroll row may not exist
            // in the new, shorter result list.
            marketScroll = 0;
        });
        addRenderableWidget(marketSearchField);

        int fy = y + FOOTER_TOP;
        addRenderableWidget(Button.builder(Component.literal("+1"),   b -> Services.network().sendToServer(new WalletActionPayload(1)))
                .bounds(x + 8, fy, 28, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+64"),  b -> Services.network().sendToServer(new WalletActionPayload(64)))
                .bounds(x + 40, fy, 28, 18).build());
        addRenderableWidget(Button.builder(Component.literal("-1"),   b -> Services.network().sendToServer(new WalletActionPayload(-1)))
                .bounds(x + 108, fy, 28, 18).build());
        addRenderableWidget(Button.builder(Component.literal("-64"),  b -> Services.network().sendToServer(new WalletActionPayload(-64)))
                .bounds(x + 140, fy, 28, 18).build());
    }

    private void sendList() {
        int p = parsePriceCents(priceField.getValue());
        // A zero result means the price did not parse or was out of range; nothing is sent then.
        if (p <= 0) return;
        Services.network().sendToServer(new ListStagePayload(p));
    }

    /**
     * Parse un montant saisi en monnaie vanilla (entier = monnaie entiere, ou decimal
     * pour les cents) et le convertit en <em>cents</em> (valeur interne). Accepte '.' ou
     * ',' comme separateur decimal. Retourne 0 si invalide ou <= 0.
     * Exemples a 100/monnaie : "1" -> 100, "0,99" -> 99, "1,5" -> 150, "0.05" -> 5.
     */
    static int parsePriceCents(String raw) {
        // A null price string is treated like an empty one: no listing can be sent and the List
        // button stays inactive.
        if (raw == null) return 0;
        // Both separators are folded to ',' so "1.5" and "1,5" parse the same way; only the first
        // comma splits whole from fraction, so "1,2,3" reaches parseLong with "2,3" and yields 0.
        String s = raw.trim().replace(".", ",");
        if (s.isEmpty()) return 0;
        long cents;
        try {
            int comma = s.indexOf(',');
            long whole, frac = 0;
            if (comma < 0) {
                whole = Long.parseLong(s);
            } else {
                String w = s.substring(0, comma);
                String f = s.substring(comma + 1);
                // Digits past the second are cut off rather than rounded, so "0.999" becomes 99
                // cents, not 100.
                if (f.length() > 2) f = f.substring(0, 2);          // sub-cents ignores
                if (f.isEmpty()) f = "0";
                while (f.length() < 2) f = f + "0";                  // ",5" -> 50 cents
                // A leading separator with no whole part, as in ",75", counts as 0 whole units,
                // giving 75 cents.
                whole = w.isEmpty() ? 0 : Long.parseLong(w);
                frac  = Long.parseLong(f);
            }
            // Computed in long so large inputs are range-checked below instead of wrapping;
            // "12345678" becomes 1234567800, which is kept because it stays under
            // Integer.MAX_VALUE.
            cents = whole * 100L + frac;
            // Zero, negative input (also "-0,5", whose whole part parses as 0) and anything past
            // int range all collapse to 0, which every caller reads as "invalid price".
            if (cents <= 0 || cents > Integer.MAX_VALUE || s.startsWith("-")) return 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
        return (int) cents;
    }

    /**
     * Ferme le container si le clic est en dehors du panneau principal :
     * on tolere le clic sur la bande des controles au-dessus ET sur la zone
     * panneau marche + panneau principal, qui s'etend hors de la largeur du host.
     */
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
        // The accepted band runs from 27 px above topPos to 7 px below it, which covers the
        // CONTROLS_TOP row at -26 with a height of 18.
        int stageBandTop    = topPos - 25 - 2;
        int stageBandBottom = topPos - 25 + 18;
        int panelLeft       = leftPos - 4;
        int panelRight      = leftPos + imageWidth + 4;
        // Bande des controles (au-dessus du host, dans la largeur du panneau)
        if (mouseY >= stageBandTop && mouseY < stageBandBottom
                && mouseX >= panelLeft && mouseX < panelRight) {
            return false;
        }
        // Panneau marche + panneau principal : on tolere tout clic dans leur zone etendue
        int marketLeft = leftPos - BG_MARKET_W - 8;
        int marketTop  = topPos + HEADER_TOP - 4;
        // This rectangle runs from the left edge of the market panel to the right edge of the main
        // panel, so clicks on the search field or market rows never close the container. The
        // Incoming panel on the right is not included.
        if (mouseX >= marketLeft && mouseX < leftPos + imageWidth + 4
                && mouseY >= marketTop && mouseY < topPos + FOOTER_TOP + FOOTER_HEIGHT) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, leftPos, topPos);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        final double mx = event.x();
        final double my = event.y();
        // 0) Scrollbar du marche
        if (handleMarketScrollClick(mx, my)) {
            return true;
        }
        // 1) Liste du marche : clic sur une ligne -> ouvre la fiche item
        String clickedKey = marketRowAt(mx, my);
        if (clickedKey != null) {
            // Returns at once, so a row click never reaches the container slots below it.
            Services.network().sendToServer(new net.sysania.net.OpenItemDetailPayload(clickedKey));
            return true;
        }
        // 2) Slots de reservation : clic sur un slot du coffre -> selection
        for (int i = 0; i < TradeChestMenu.CHEST_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            if (mx >= leftPos + slot.x && mx < leftPos + slot.x + 16
                    && my >= topPos + slot.y && my < topPos + slot.y + 16) {
                int prevSelected = selectedSlot;
                selectedSlot = i;
                // Pre-remplit le prix si un listing existe sur ce slot.
                int existing = net.sysania.client.ListingCache.unitPriceFor(i);
                // Empty text stands for "no listing"; the price field is set again every time a
                // slot is picked.
                priceField.setValue(existing > 0 ? net.sysania.OpenTradeConfig.formatMoney(existing) : "");
                boolean buyBound = net.sysania.client.ListingCache.buyOrderFor(i).isPresent();
                // Buy-order slots send no selection to the server; their only action is the cancel
                // button.
                if (!buyBound) {
                    if (existing > 0) {
                        Services.network().sendToServer(new net.sysania.net.SelectListingPayload(i));
                    } else {
                        if (prevSelected >= 0) Services.network().sendToServer(new net.sysania.net.SelectListingPayload(-1));
                        selectedSlot = -1;
                    }
                }
                updateControlVisibility();
                break;
            }
        }
        // Still passed to the parent after a selection, so normal slot interaction goes on as
        // usual.
        return super.mouseClicked(event, doubleClick);
    }

    /** La visibilite/active des boutons depend du contexte (selection + reservation). */
    private void updateControlVisibility() {
        boolean buyBound = selectedSlot >= 0
                && net.sysania.client.ListingCache.buyOrderFor(selectedSlot).isPresent();
        if (priceField != null) priceField.visible = !buyBound;
        if (listButton != null) listButton.visible = !buyBound;
        if (cancelListingButton != null) cancelListingButton.visible = !buyBound;
        if (cancelBuyOrderButton != null) cancelBuyOrderButton.visible = buyBound;
        // When a buy order is selected, the listing controls are hidden, so their enabled state is
        // not worth updating.
        if (buyBound) return;
        // Index 27 is read as the stage slot that holds the item to list; the size check keeps a
        // shorter menu from throwing.
        boolean stageHasItem = menu.slots.size() > TradeChestMenu.STAGE_SLOT_INDEX
                && menu.slots.get(TradeChestMenu.STAGE_SLOT_INDEX).hasItem();
        boolean editing = selectedSlot >= 0
                && net.sysania.client.ListingCache.unitPriceFor(selectedSlot) > 0;
        // priceField is used here without the null check the lines above make; this is reached
        // only after init has built it.
        boolean priceValid = parsePriceCents(priceField.getValue()) > 0;
        if (priceField != null) priceField.setEditable(editing || stageHasItem);
        // Listing needs a valid price plus either an item in the stage slot or an existing listing
        // to re-price.
        if (listButton != null) listButton.active = priceValid && (editing || stageHasItem);
        if (cancelListingButton != null) cancelListingButton.active = editing;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Runs every tick so the buttons follow cache updates from the server, not only local
        // clicks.
        updateControlVisibility();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        /* Fond global : backdrop 50% noir. */
        graphics.fill(0, 0, width, height, 0x80000000);

        /* Panneau principal : couvre la plage [HEADER_TOP .. FOOTER_TOP+FOOTER_HEIGHT]. */
        int panelLeft = leftPos - 4;
        int panelTop = topPos + HEADER_TOP - 4;
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_PANEL,
                panelLeft, panelTop, 0, 0,                 // u, v
                BG_PANEL_W, BG_PANEL_H,                    // dst w / h = natif 1:1
                BG_PANEL_W, BG_PANEL_H);                   // src w / h = taille du PNG

        // Panneaux lateraux : Incoming (droite) + Market (gauche).
        int incomingLeft = leftPos + imageWidth + 8;
        int marketLeft = leftPos - BG_MARKET_W - 8;
        int sidePanelTop = topPos + HEADER_TOP - 4;
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_INCOMING,
                incomingLeft, sidePanelTop, 0, 0,
                BG_INCOMING_W, BG_INCOMING_H, BG_INCOMING_W, BG_INCOMING_H);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BG_MARKET_SIDE,
                marketLeft, sidePanelTop, 0, 0,
                BG_MARKET_W, BG_MARKET_H, BG_MARKET_W, BG_MARKET_H);

        // Tint de fond des slots selon leur etat (buy order, en transit, listing actif).
        for (int i = 0; i < TradeChestMenu.CHEST_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            int price = net.sysania.client.ListingCache.unitPriceFor(i);
            boolean reserved = net.sysania.client.ListingCache.isReserved(i);
            boolean buyOrder = net.sysania.client.ListingCache.buyOrderFor(i).isPresent();
            if (buyOrder) {
                graphics.fill(sx, sy, sx + 16, sy + 16, 0x60E0A040); // semi-transp = wanted/buy order
            } else if (reserved) {
                graphics.fill(sx, sy, sx + 16, sy + 16, 0x40B89030); // orange semi-transparent = in transit
            } else if (price > 0) {
                graphics.fill(sx, sy, sx + 16, sy + 16, 0x4040C040); // vert = listing actif
            }
        }

        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Titre du bloc + wallet en haut dans le panneau etendu (au-dessus du host).
        graphics.text(font, Component.literal("Trade Chest"), leftPos + 6, topPos + HEADER_TOP, 0xFFFFFFFF, true);
        long bal = net.sysania.client.WalletCache.balance();
        Component walletText = Component.literal(net.sysania.client.WalletCache.formatMoney(bal) + " "
                + net.sysania.OpenTradeConfig.currencyNameForCents(bal));
        int walletW = font.width(walletText.getString());
        graphics.text(font, walletText, leftPos + (imageWidth - walletW) / 2, topPos + HEADER_TOP + 14, 0xFFFFFFFF, true);

        // Slots vides avec buy order : item desire. Slots reserves : item reel de la livraison,
        // avec voile + compteur.
        net.minecraft.core.BlockPos chestPos = net.sysania.client.LastChestPos.get();
        for (int i = 0; i < TradeChestMenu.CHEST_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            // PRIORITE 1 : buy order (mon wanted ici). On remplace le slot par l'item desire + tint.
            if (net.sysania.client.ListingCache.buyOrderFor(i).isPresent() && !slot.hasItem()) {
                ItemStack sample = net.sysania.client.ListingCache.buyOrderSample(i);
                int qty = net.sysania.client.ListingCache.buyOrderQty(i);
                if (!sample.isEmpty()) {
                    graphics.item(sample, sx, sy);
                    graphics.fill(sx, sy, sx + 16, sy + 16, 0x60303030); // voile sombre = je veux ca
                    if (qty > 1) {
                        String c = String.valueOf(qty);
                        int cw = font.width(c);
                        graphics.text(font, Component.literal(c),
                                sx + 16 + 1 - cw, sy + 9, 0xFFFFD040, true);
                    }
                }
            } else if (net.sysania.client.ListingCache.isReserved(i)) {
                // A reserved slot without a matching pending entry stays blank.
                net.sysania.net.PendingDeliverySyncPayload.Entry pending =
                        net.sysania.client.PendingCache.findFor(chestPos, i);
                if (pending != null) {
                    graphics.item(pending.stack(), sx, sy);
                    graphics.fill(sx, sy, sx + 16, sy + 16, 0x80606060);
                    int count = pending.stack().getCount();
                    if (count > 1) {
                        String c = String.valueOf(count);
                        int cw = font.width(c);
                        graphics.text(font, Component.literal(c),
                                sx + 16 + 1 - cw,
                                sy + 9, 0xFFFFFFFF, true);
                    }
                }
            }
        }

        // Selection : outline autour du slot selectionne.
        if (selectedSlot >= 0 && selectedSlot < TradeChestMenu.CHEST_SLOTS) {
            Slot slot = menu.slots.get(selectedSlot);
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            // Four 1 px strips form an 18x18 frame around the 16x16 slot.
            graphics.fill(sx - 1, sy - 1, sx + 17, sy,      0xFFFFEE33);
            graphics.fill(sx - 1, sy + 16, sx + 17, sy + 17, 0xFFFFEE33);
            graphics.fill(sx - 1, sy - 1, sx, sy + 17,      0xFFFFEE33);
            graphics.fill(sx + 16, sy - 1, sx + 17, sy + 17, 0xFFFFEE33);
        }

        // Pending preview dans le bloc droit : montre les items en cours de livraison.
        renderPendingPreviews(graphics);

        // Liste visuelle des listings du marche (gauche).
        renderMarketPanel(graphics, mouseX, mouseY);

        // Tooltip sur hover d'un slot avec buy order ou reserve.
        for (int i = 0; i < TradeChestMenu.CHEST_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
                // Buy order tooltip : montre le wanted (item + qty + prix)
                if (net.sysania.client.ListingCache.buyOrderFor(i).isPresent()) {
                    int qty = net.sysania.client.ListingCache.buyOrderQty(i);
                    int unitPrice = net.sysania.client.ListingCache.buyOrderUnitPrice(i);
                    ItemStack sample = net.sysania.client.ListingCache.buyOrderSample(i);
                    java.util.List<Component> lines = new ArrayList<>();
                    if (!sample.isEmpty()) lines.add(sample.getHoverName());
                    lines.add(Component.literal("§eBuy order: " + qty + "× @ "
                            + net.sysania.client.WalletCache.formatMoney(unitPrice) + " E"));
                    lines.add(Component.literal("§7Click to manage."));
                    graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
                    return;
                }
                // Tooltip livraison en cours : item + ETA.
                if (net.sysania.client.ListingCache.isReserved(i)) {
                    net.sysania.net.PendingDeliverySyncPayload.Entry pending =
                            net.sysania.client.PendingCache.findFor(chestPos, i);
                    if (pending != null) {
                        long ticksLeft = net.sysania.client.PendingCache.effectiveTicksLeft(pending);
                        java.util.List<Component> lines = new ArrayList<>();
                        lines.add(pending.stack().getHoverName());
                        lines.add(Component.literal("Incoming — ETA: " + formatEta(ticksLeft)));
                        graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

    }

    /** Style slot recessed : wells enfonces avec border light haut/left et shadow bas/droit. */
    private static void drawSlotWell(GuiGraphicsExtractor g, int sx, int sy) {
        g.fill(sx, sy, sx + 16, sy + 16, SLOT_INSET);          // fond enfonce
        g.fill(sx - 1, sy - 1, sx + 17, sy, SLOT_HL);          // bord haut
        g.fill(sx - 1, sy - 1, sx, sy + 17, SLOT_HL);          // bord gauche
        g.fill(sx - 1, sy + 16, sx + 17, sy + 17, SLOT_SH);    // bord bas
        g.fill(sx + 16, sy - 1, sx + 17, sy + 17, SLOT_SH);    // bord droit
    }

    /**
     * N'affiche QUE les livraisons en cours vers LE coffre courant (dest == chestPos).
     * Format compact : 1ère ligne = nom item tronqué, 2ème ligne = ETA.
     */
    private void renderPendingPreviews(GuiGraphicsExtractor graphics) {
        net.minecraft.core.BlockPos here = net.sysania.client.LastChestPos.get();
        int panelLeft   = leftPos + imageWidth + 8;
        int panelTop    = topPos + HEADER_TOP - 4;
        int panelRight  = panelLeft + BG_INCOMING_W;
        int panelBottom = topPos + FOOTER_TOP + FOOTER_HEIGHT;
        int contentTop  = panelTop + 16 + 4;
        int contentBottom = panelBottom - 4;

        graphics.text(font, Component.literal("Incoming"), panelLeft + 6, panelTop + 4, 0xFFFFFFFF, true);

        java.util.List<net.sysania.net.PendingDeliverySyncPayload.Entry> allPending =
                net.sysania.client.PendingCache.entries();
        java.util.List<net.sysania.net.PendingDeliverySyncPayload.Entry> mine = new ArrayList<>();
        // Without a known chest position nothing matches, and the "no incoming" text is shown.
        if (here != null) {
            for (net.sysania.net.PendingDeliverySyncPayload.Entry e : allPending) {
                if (here.equals(e.destChestPos())) mine.add(e);
            }
        }
        if (mine.isEmpty()) {
            graphics.text(font, Component.literal("§7No incoming deliveries."),
                    panelLeft + 6, contentTop + 4, 0xFFAAAAAA, false);
            return;
        }

        int rowH = 26;
        // With the default layout the content is 222 - 20 - 4 - ... tall, enough for whole 26 px
        // rows only; rows that do not fit are counted in the "+ N more" line.
        int rowsAvail = (contentBottom - contentTop) / rowH;
        int rows = Math.min(mine.size(), rowsAvail);
        for (int i = 0; i < rows; i++) {
            net.sysania.net.PendingDeliverySyncPayload.Entry e = mine.get(i);
            int rowY = contentTop + i * rowH;
            // Carte de fond pour la ligne (cohérence avec les listings).
            int rx = panelLeft + 4;
            int rw = panelRight - 4 - rx;
            graphics.fill(rx, rowY, rx + rw, rowY + rowH - 2, 0xFF272727); // gris fonce
            graphics.fill(rx, rowY, rx + 1, rowY + rowH - 2, 0xFFE0A040); // accent "en cours"

            // Item icon.
            int iconX = rx + 4;
            int iconY = rowY + 4;
            graphics.item(e.stack(), iconX, iconY);
            // Quantité en bas a droite de l'icone.
            int count = e.stack().getCount();
            if (count > 1) {
                String c = String.valueOf(count);
                int cw = font.width(c);
                graphics.text(font, Component.literal(c), iconX + 16 + 1 - cw, iconY + 9, 0xFFFFFFFF, true);
            }

            int textX = iconX + 20;
            int textRight = rx + rw - 4;
            int textW = textRight - textX;
            // 1ère ligne : nom item, tronque avec "..." si trop long.
            String name = e.stack().getHoverName().getString();
            String line1 = fitText(name, textW);
            graphics.text(font, Component.literal(line1), textX, rowY + 3, 0xFFFFFFFF, false);

            // 2ème ligne : ETA.
            long ticksLeft = net.sysania.client.PendingCache.effectiveTicksLeft(e);
            String line2 = "ETA: " + formatEta(ticksLeft);
            graphics.text(font, Component.literal(line2), textX, rowY + 14, 0xFFFFFFFF, false);
        }
        if (mine.size() > rows) {
            graphics.text(font, Component.literal("§7+ " + (mine.size() - rows) + " more"),
                    panelLeft + 6, contentBottom - 10, 0xFFAAAAAA, false);
        }
    }

    /** Tronque la chaine avec "..." si elle depasse {@code maxW} pixels. */
    private String fitText(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        String ell = "...";
        int ellW = font.width(ell);
        // Ajoute char-by-char jusqu a ce que ca ne tienne plus.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            // Characters are added until the text plus "..." no longer fits; the last one is then
            // taken back out. The final return is reached only if every character fit, which the
            // first check already rules out.
            if (font.width(sb.toString()) + ellW > maxW) {
                if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                return sb + ell;
            }
        }
        return s;
    }

    private static String formatEta(long ticks) {
        // Rounds partial seconds up, so 1 tick shows "1s" and 0 ticks "0s"; 1250 ticks gives 63
        // seconds, shown as "1:03".
        long secs = (ticks + 19) / 20;
        long m = secs / 60;
        long s = secs % 60;
        return m > 0 ? String.format("%d:%02d", m, s) : (s + "s");
    }

    /** Hauteur d'une ligne de listing : 2 lignes de texte + padding. */
    private static final int MARKET_ROW_H = 26;

    /**
     * Renvoie l'ItemKey a ouvrir si le clic est sur une ligne du panneau marche,
     * null sinon (auquel cas le panneau n'intercepte pas le clic).
     */
    private String marketRowAt(double mx, double my) {
        int panelLeft   = leftPos - BG_MARKET_W - 8;
        int panelTop    = topPos + HEADER_TOP - 4;
        int contentTop  = panelTop + 18 + 14 + 4; // bandeau 18 + searchfield 14 + gap
        int contentBottom = topPos + FOOTER_TOP + FOOTER_HEIGHT - 4;
        int panelRight  = panelLeft + BG_MARKET_W;
        int rx = panelLeft + 4;
        int rw = PanelListScrollbar.listRight(panelRight) - rx; // evite la scrollbar
        int rowH = MARKET_ROW_H;
        java.util.List<MarketResultsPayload.Entry> entries = filteredMarket();
        int rowsAvail = marketVisibleRows();
        // The scroll is clamped here too, so a filter or cache change between frames cannot index
        // past the end of the list.
        marketScroll = PanelListScrollbar.clampScroll(marketScroll, rowsAvail, entries.size());
        // Rows are hit-tested with the same geometry as renderMarketPanel, 2 px gap included, so a
        // click matches the row drawn under the mouse.
        int rows = Math.min(entries.size() - marketScroll, rowsAvail);
        for (int i = 0; i < rows; i++) {
            int rowY = contentTop + i * rowH;
            if (mx >= rx && mx < rx + rw && my >= rowY && my < rowY + rowH - 2) {
                return entries.get(marketScroll + i).itemKey();
            }
        }
        return null;
    }

    /**
     * Fusionne les entries du cache MarketCache avec le registre des items,
     * filtres sur {@code marketFilter}.
     *
     * <h3>Hybride</h3>
     * - Items du cache qui matchent : gardent leurs donnees (listings/buy orders).
     * - Autres items du registre qui matchent : entry vide totalQty=0 / buyQty=0
     *   pour que le joueur puisse les rechercher et creer un buy order.
     * <p>
     * POTION / SPLASH_POTION / LINGERING_POTION / TIPPED_ARROW sont exclus de l'ajout
     * depuis le registre.
     */
    private java.util.List<MarketResultsPayload.Entry> filteredMarket() {
        java.util.List<MarketResultsPayload.Entry> cached = net.sysania.client.MarketCache.entries();
        // With no filter, only cached entries are shown; registry items are added only while
        // searching.
        if (marketFilter.isEmpty()) return cached;

        // 1) Recupere les items du cache qui matchent.
        java.util.Map<String, MarketResultsPayload.Entry> byKey = new java.util.LinkedHashMap<>();
        for (MarketResultsPayload.Entry e : cached) {
            if (net.sysania.data.ItemKeys.matches(e.stack(), marketFilter)) {
                byKey.put(e.itemKey(), e);
            }
        }

        // 2) Ajoute les items vanilla qui matchent (de facon a pouvoir creer un buy order
        //    sur un item jamais liste). On evite les variantes potion separees.
        net.minecraft.core.DefaultedRegistry<net.minecraft.world.item.Item> registry =
                net.minecraft.core.registries.BuiltInRegistries.ITEM;
        // Cached matches come first in the list, but the sort below sets the final order.
        java.util.List<MarketResultsPayload.Entry> result = new ArrayList<>(byKey.values());
        // On evite d'ajouter une entry vide pour les items deja dans byKey.
        for (net.minecraft.world.item.Item item : registry) {
            if (item == net.minecraft.world.item.Items.AIR) continue;
            if (item == net.minecraft.world.item.Items.POTION
                    || item == net.minecraft.world.item.Items.SPLASH_POTION
                    || item == net.minecraft.world.item.Items.LINGERING_POTION
                    || item == net.minecraft.world.item.Items.TIPPED_ARROW) continue;
            String key = registry.getKey(item).toString();
            // Items that already have market data are skipped, so each key shows up once.
            if (byKey.containsKey(key)) continue; // deja present avec ses donnees
            ItemStack stack = new ItemStack(item);
            // Registry items are matched by display name only, while cached items go through
            // ItemKeys.matches.
            if (!stack.getHoverName().getString().toLowerCase().contains(marketFilter)) continue;
            // Entry vide = item jamais liste, mais cherchable.
            result.add(new MarketResultsPayload.Entry(key, stack, 0, 0, 0, 0, 0));
        }

        // 3) Tri unique via BY_LIQUIDITY.
        result.sort(MarketResultsPayload.BY_LIQUIDITY);
        return result;
    }

    private void renderMarketPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int panelLeft = leftPos - BG_MARKET_W - 8;
        int panelTop  = topPos + HEADER_TOP - 4;
        int panelRight = panelLeft + BG_MARKET_W;
        int panelBottom = topPos + FOOTER_TOP + FOOTER_HEIGHT;

        graphics.text(font, Component.literal("Market"),
                panelLeft + 6, panelTop + 4, 0xFFFFFFFF, true);

        int contentTop = panelTop + 18 + 14 + 4;
        int contentBottom = panelBottom - 4;

        java.util.List<MarketResultsPayload.Entry> entries = filteredMarket();
        if (entries.isEmpty()) {
            String empty = marketFilter.isEmpty() ? "§7No listings yet." : "§7No matches.";
            graphics.text(font, Component.literal(empty), panelLeft + 6, contentTop + 4, 0xFFAAAAAA, false);
            return;
        }

        int rowH = MARKET_ROW_H;
        int rowsAvail = marketVisibleRows();
        marketScroll = PanelListScrollbar.clampScroll(marketScroll, rowsAvail, entries.size());
        int rows = Math.min(entries.size() - marketScroll, rowsAvail);
        for (int i = 0; i < rows; i++) {
            MarketResultsPayload.Entry e = entries.get(marketScroll + i);
            int rowY = contentTop + i * rowH;
            int rx = panelLeft + 4;
            int rw = PanelListScrollbar.listRight(panelRight) - rx; // evite la scrollbar
            boolean hover = mouseX >= rx && mouseX < rx + rw && mouseY >= rowY && mouseY < rowY + rowH - 2;
            graphics.fill(rx, rowY, rx + rw, rowY + rowH - 2, hover ? 0xFF34373D : 0xFF272A30);
            // Couleur du liseré GAUCHE : vert = à vendre, or/orange = demande seule,
            // gris = rien (à cliquer pour placer un buy order).
            boolean hasOffers = e.lowestUnitPrice() > 0;
            boolean wantedOnly = !hasOffers && e.buyQty() > 0;
            int accent = hasOffers ? 0xFF50C040
                    : wantedOnly ? 0xFFC0A040
                    : 0xFF606060;
            graphics.fill(rx, rowY, rx + 1, rowY + rowH - 2, accent);

            // Item icon à gauche, padding 4.
            int iconX = rx + 4;
            int iconY = rowY + 4;
            graphics.item(e.stack(), iconX, iconY);

            int textX = iconX + 20;
            int textRight = rx + rw - 4;
            int textW = textRight - textX;
            // Ligne 1 : nom item EN BOLD (§l), avec ombre.
            String name = net.sysania.data.ItemKeys.label(e.stack(), e.stack().getItemName());
            String line1 = "§l" + fitText(name, textW);
            graphics.text(font, Component.literal(line1), textX, rowY + 3, 0xFFFFFFFF, true);
            // Ligne 2 : état — à vendre / demande seule / rien (à cliquer pour acheter).
            String line2;
            int line2Color;
            if (hasOffers) {
                String unit = net.sysania.OpenTradeConfig.currencyNameForCents(e.lowestUnitPrice());
                line2 = net.sysania.client.WalletCache.formatThousands(e.totalQty()) + "x for "
                        + net.sysania.client.WalletCache.formatMoney(e.lowestUnitPrice()) + " " + unit;
                line2Color = 0xFFCCCCCC;
            } else if (wantedOnly) {
                String unit = net.sysania.OpenTradeConfig.currencyNameForCents(e.highestBidPrice());
                line2 = "Wanted: " + net.sysania.client.WalletCache.formatThousands(e.buyQty()) + "x at "
                        + net.sysania.client.WalletCache.formatMoney(e.highestBidPrice()) + " " + unit;
                line2Color = 0xFFD8BC70;
            } else {
                line2 = "No offers — click to place a buy order";
                line2Color = 0xFF888888; // gris
            }
            graphics.text(font, Component.literal(fitText(line2, textW)),
                    textX, rowY + 14, line2Color, false);
        }
        PanelListScrollbar.render(graphics, marketScrollGeo());
    }

    // --- Scrolling du panneau Marche (geometrie partagee avec PanelListScrollbar) ---

    private int marketPanelLeft()   { return leftPos - BG_MARKET_W - 8; }
    private int marketPanelRight()  { return marketPanelLeft() + BG_MARKET_W; }
    private int marketContentTop()  { return topPos + HEADER_TOP - 4 + 18 + 14 + 4; }
    private int marketContentBottom() { return topPos + FOOTER_TOP + FOOTER_HEIGHT - 4; }
    private int marketVisibleRows() {
        // At least one row, so the scroll math never divides by or clamps to zero.
        return Math.max(1, (marketContentBottom() - marketContentTop()) / MARKET_ROW_H);
    }

    private PanelListScrollbar.Geometry marketScrollGeo() {
        return PanelListScrollbar.layout(
                marketPanelRight(), marketContentTop(), marketContentBottom(),
                marketScroll, marketVisibleRows(), filteredMarket().size());
    }

    private boolean inMarketList(double mx, double my) {
        return mx >= marketPanelLeft() && mx < marketPanelRight()
                && my >= marketContentTop() && my < marketContentBottom();
    }

    /** Scrollbar du Marche : drag du thumb (grip conserve) ou saut au clic. */
    private boolean draggingMarketScroll = false;
    private int marketScrollGrab = 0;

    private boolean handleMarketScrollClick(double mx, double my) {
        PanelListScrollbar.Geometry geo = marketScrollGeo();
        if (geo.visible() && geo.contains(mx, my)) {
            draggingMarketScroll = true;
            if (geo.thumbContains(mx, my)) {
                // The offset within the thumb is kept so dragging does not make the thumb jump
                // under the cursor.
                marketScrollGrab = (int) my - geo.thumbY();
            } else {
                // A click on the track centres the thumb on the cursor right away.
                marketScrollGrab = geo.thumbH() / 2;
                marketScroll = PanelListScrollbar
                        .scrollFromThumbTop(geo, my - marketScrollGrab);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event,
                                double dragX, double dragY) {
        if (draggingMarketScroll) {
            PanelListScrollbar.Geometry geo = marketScrollGeo();
            marketScroll = PanelListScrollbar
                    .scrollFromThumbTop(geo, event.y() - marketScrollGrab);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        // Every release stops the drag, even one that began somewhere else.
        draggingMarketScroll = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inMarketList(mouseX, mouseY)) {
            int max = Math.max(0, filteredMarket().size() - marketVisibleRows());
            // Each wheel notch moves one row no matter how large the delta; the result is kept
            // between 0 and the last full page.
            marketScroll = Math.max(0, Math.min(max, marketScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Un champ de saisie actif capte les touches (sauf Echap) au lieu des raccourcis du container. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Sent straight to the focused box so typing "e" or a number key does not close the screen
        // or swap hotbar items; Escape still goes through.
        if (!event.isEscape() && getFocused() instanceof EditBox box && box.canConsumeInput()) {
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Left empty so the vanilla title and "Inventory" labels are never drawn over the custom
     * panel.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        /* No-op : on supprime les labels vanilla.
          - "Trade Chest" (titre) : rendu par nous-memes dans extractRenderState
          - "Inventory" : jamais dessine. */
    }

}
