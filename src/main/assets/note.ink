<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<inkml:ink xmlns:inkml="http://www.w3.org/2003/InkML">
<inkml:definitions>
<inkml:context xml:id="ctx0">
<inkml:inkSource xml:id="inkSrc0">
<inkml:traceFormat>
<inkml:channel name="X" type="integer" min="0" max="71000" units="cm"/>
<inkml:channel name="Y" type="integer" min="0" max="82000" units="cm"/>
<inkml:channel name="F" type="integer" min="0" max="1023" units="dev"/>
<inkml:channel name="T" type="integer" min="0" units="ms"/>
</inkml:traceFormat>
<inkml:channelProperties>
<inkml:channelProperty channel="X" name="resolution" value="1000" units="1/cm"/>
<inkml:channelProperty channel="Y" name="resolution" value="1000" units="1/cm"/>
<inkml:channelProperty channel="F" name="resolution" value="0" units="1/dev"/>
</inkml:channelProperties>
</inkml:inkSource>
</inkml:context>
</inkml:definitions>
</inkml:ink>
