<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<inkml:ink xmlns:inkml="http://www.w3.org/2003/InkML">
<inkml:definitions>
<inkml:context xml:id="ctx0">
<inkml:inkSource xml:id="inkSrc0">
<inkml:traceFormat>
<inkml:channel name="X" type="integer" min="0" max="20000" units="cm"/>
<inkml:channel name="Y" type="integer" min="0" max="10000" units="cm"/>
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
<inkml:brush xml:id="br0">
<inkml:brushProperty name="width" value="0.6" units="mm"/>
<inkml:brushProperty name="height" value="0.6" units="mm"/>
<inkml:brushProperty name="fitToCurve" value="true"/>
<inkml:brushProperty name="color" value="#000000"/>
<inkml:brushProperty name="transparency" value="0"/>
<inkml:annotation xml:id="line-width-settings" mmMaxWidth="1.0" usePressure="true" useVelocity="false" vModifier="1.0" x0="0.0" y0="0.0" x1="0.5" y1="0.5" x2="0.5" y2="0.5" x3="1.0" y3="1.0"/>
</inkml:brush>
</inkml:definitions>
<inkml:trace contextRef="#ctx0" brushRef="#br0">1500 3000 80 1600000000000,'400'490'24'10,"0"-53"1"0,*-102-3*,*-140-1*,*-159-2*,*-166-4*,*-149**,*-120-3*,*-75-4*,*-22**,*30-5*,*82-3*,*126-4*,*153**,*165-3*,*159-2*,*133**,*96-1*,*46 6*,*-8 43*,*-62-1*,*-108**,*-144-3*,*-161-2*,*-165-3*,*-145-4*,*-114**,*-69**,*-13**,*38**,*91**,*129**,*157-3*,*164**,*157-2*,*129-3*,*88 0*,*38 14*,*-16 35*</inkml:trace>
<inkml:trace contextRef="#ctx0" brushRef="#br0">7500 7000 60 1600000001000,'-50'357'5'10,"-98"-14"0"0,-91-27**,-83-41**,-69-52**,-54-60**,-36-67**,-15-70**,0-73**,24-69**,41-65**,59-59**,73-48**,86-37**,94-23**,98-11**,100 5**,96 17**,89 32**,79 44**,66 55**,48 62**,31 68**,10 71**,-7 72**,-29 69**,-47 64**,-63 54**,-77 46**,-88 34**,-96 19**</inkml:trace>
<inkml:trace contextRef="#ctx0" brushRef="#br0">10000 5000 230 1600000002000,'600'3000'-8'15,"0"-6000"0"0,*6000**,*-6000**,*6000**,*-6000**,*6000**,*-6000**,*6000**,*-6000**,*6000**,*-6000**,*6000**,*-6000**,*6000**</inkml:trace>
<inkml:trace contextRef="#ctx0" brushRef="#br0">16500 8000 120 1600000003000,'700'700'80'10,"600"-3200"-130"5</inkml:trace>
</inkml:ink>
