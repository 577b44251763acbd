// Stand-in for the X4 server's view of the project an adapter runs in; the adapters here only receive it.
package de.lanritro.x4.server.project;

public class ProjectExplorer {
}
