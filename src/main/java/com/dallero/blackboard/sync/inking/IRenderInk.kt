package com.dallero.blackboard.sync.inking

/**
 * An immutable Ink source
 */
interface IRenderInk : IInkData
