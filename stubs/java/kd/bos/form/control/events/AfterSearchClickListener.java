// Stand-in for the host platform: listens for filter panel searches.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
