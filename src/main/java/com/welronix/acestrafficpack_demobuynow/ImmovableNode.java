/*
 * A grid node whose type is fixed to IMMOVABLE; the no-argument form passes a null board and
 * image.
 */
package com.welronix.acestrafficpack_demobuynow;

public class ImmovableNode extends GridNode
{
    public ImmovableNode()
    {
        this(null, null);
    }

    public ImmovableNode(Board game, String imageName)
    {
        super(game, imageName);
        // node type for immovable nodes
        gridNodeType = IMMOVABLE;
    }
}
