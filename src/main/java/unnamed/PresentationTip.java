/*
 * Holds a fixed set of presentation tips. Each tip has a numeric id, a title with a lowercased
 * copy for searching, and an optional summary, subtitle and footnote. getTips builds twelve tips
 * on its first call, drawing ids from a static counter, and caches them in a static map keyed by
 * id that later calls return unchanged. The counter is shared by every allocateId caller, so the
 * ids the tips receive depend on how many were allocated before.
 */
package unnamed;

import java.util.HashMap;

public final class PresentationTip {

    /**
     * Next id to hand out; it starts at 0 and only grows.
     */
    public static int nextId = 0;
    /**
     * Null until getTips first runs; after that, the same map is returned each time.
     */
    public static HashMap<Integer, PresentationTip> tipsById;

    public final int id;
    /**
     * The constructor overwrites these empty-string defaults with whatever it receives.
     */
    public String searchTitle = "";
    public String title;
    public String summary = "";
    public String subtitle = "";
    public String footnote = "";

    /**
     * Post-increment returns the current value and then advances it: the first call returns 0, the
     * second returns 1.
     */
    public static int allocateId() {
        return PresentationTip.nextId++;
    }

    public static HashMap<Integer, PresentationTip> getTips() {

        // Only the first call builds the tips; later calls go straight to the return.
        if (PresentationTip.tipsById == null) {

            // Array order fixes id order. With no earlier allocations, the tips get ids 0 to 11,
            // and the two entries titled Practice get 4 and 5, so they stay distinct map keys.
            PresentationTip [] tips = {
                    new PresentationTip(allocateId(),
                            "Mind Maps for Presentations",
                            "Key things you have to consider",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Plannning",
                            "",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Planning the Presentation",
                            "Write note cards on index cards. Write main ideas on your index cards.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Do your research",
                            "In order to give an engaging presentation, you need to know what you're talking about.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Practice",
                            "",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Practice",
                            "In most presentations, it is pretty obvious who has practiced and who hasn't.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Delivering the Presentation",
                            "Smile at your audience. When it comes time to present, there's nothing that draws your audience into your presentation than a good old fashioned smile.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Feel confident about your presentation",
                            "When you give your class a presentation, your teacher is essentially having you take over their job for a little while.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Make eye contact",
                            "Nothing is more boring than listening to a presenter who looks at the floor or at note-cards. Relax. Your audience is made up of your friends and you talk to them all the time; talk the same way now.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Be sure to have inflection in your voice",
                            "Your goal is to engage your audience, not put them to sleep. Be animated about your topic. Talk about it as if it was the most interesting thing in the world. Your classmates will thank you for it.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Use hand motions",
                            "Move your hands along as you talk, using them to emphasize points and keep the audience interested. It will also channel your nervous energy into a better place.",
                            "",""),
                    new PresentationTip(allocateId(),
                            "Walk back to your seat with a smile",
                            "Know that you just aced your report and that you just did something that many people would never be able to do. Don't be disappointed if you don't get applause.",
                            "","") };

            // The map is filled from the finished array, so each key equals its tip's id.
            PresentationTip.tipsById = new HashMap<Integer, PresentationTip>();

            for( PresentationTip tip : tips ) {
                PresentationTip.tipsById.put(tip.id, tip);
            }
        }

        return PresentationTip.tipsById;
    }

    /**
     * title must be non-null because it is lowercased here with the default locale. searchTitle is
     * computed once and does not follow later changes to title.
     */
    public PresentationTip(int id, String title, String summary, String subtitle, String footnote) {
        this.id = id;
        this.title = title;
        this.searchTitle = title.toLowerCase();
        this.summary = summary;
        this.subtitle = subtitle;
        this.footnote = footnote;
    }
}
